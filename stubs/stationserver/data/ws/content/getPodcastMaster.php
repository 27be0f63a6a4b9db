{
 "page_name": "Podcasts",
 "podcasts": [
  {"podcast_name": "Morning Talk", "podcast_description": "The best of the morning show", "podcast_additional_description": "Weekdays", "img_url": "https://ws.stationapi.example/img/content/podcast.png", "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php"},
  {"podcast_name": "Music Stories", "podcast_description": "", "podcast_additional_description": "Songs and the people behind them", "img_url": "https://ws.stationapi.example/img/content/cover.png", "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes2.php"}
 ]
}
