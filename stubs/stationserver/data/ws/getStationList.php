{
 "page_name": "stations",
 "page_title": "Our Stations",
 "list_md5": "${LIST_MD5}",
 "tabs": [
  "Stations",
  "Cities",
  "Genre"
 ],
 "stations": [
  {
   "station_id": "1001",
   "station_name": "Stand-in FM",
   "address": "101.1 FM",
   "city": "Springfield",
   "genre": "Music",
   "icon_url": "https://ws.stationapi.example/img/station/station1.png",
   "icon_md5": "51d41feeee57d7de8d9b4ace7cd503f7",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/getStationPrflMaster.php",
   "is_podcast": "0"
  },
  {
   "station_id": "1002",
   "station_name": "Stand-in Talk",
   "address": "1020 AM",
   "city": "Shelbyville",
   "genre": "Talk",
   "icon_url": "https://ws.stationapi.example/img/station/station2.png",
   "icon_md5": "4889669a5d49b07264afe95315460b5a",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/getStationPrfl_1002.php",
   "is_podcast": "0"
  },
  {
   "station_id": "2001",
   "station_name": "Morning Show Podcast",
   "address": "Podcast",
   "city": "Springfield",
   "genre": "Talk",
   "icon_url": "https://ws.stationapi.example/img/content/cover.png",
   "icon_md5": "60e43037d71974fff350a3cf7d20c23d",
   "nxt_scrn_url": "",
   "is_podcast": "1",
   "podcast_line2": "The morning show, every weekday",
   "podcast_line3": "Episodes of the last week",
   "podcast_nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php"
  }
 ]
}
