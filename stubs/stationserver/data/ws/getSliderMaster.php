{
 "slider_id": "1",
 "city": "Shelbyville",
 "state": "ST",
 "date_time": "",
 "slider_type": "podcast",
 "s_content": "",
 "view_type": "slider",
 "pause_duration": "5",
 "cont_on_interact": "1",
 "pause_on_interact": "1",
 "polling_time": 0,
 "polling_url": "https://ws.stationapi.example/ws/getSliderMaster.php",
 "items_md5": "s1",
 "items": [
  {
   "slider_cell_id": "s1",
   "line1": "Episode 1",
   "line2": "Talk show, part 1",
   "cell_img": "https://ws.stationapi.example/img/content/cover.png",
   "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d",
   "cell_img_width": "64",
   "cell_img_height": "64",
   "cell_atn_type": "audio",
   "cell_atn_url": "https://ws.stationapi.example/stream/live.aac",
   "cell_atn_img": "https://ws.stationapi.example/img/content/cover.png",
   "cell_atn_img_width": "64",
   "cell_atn_img_height": "64"
  },
  {
   "slider_cell_id": "s2",
   "line1": "Episode 2",
   "line2": "Talk show, part 2",
   "cell_img": "https://ws.stationapi.example/img/content/cover.png",
   "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d",
   "cell_img_width": "64",
   "cell_img_height": "64",
   "cell_atn_type": "audio",
   "cell_atn_url": "https://ws.stationapi.example/stream/live.mp3",
   "cell_atn_img": "https://ws.stationapi.example/img/content/cover.png",
   "cell_atn_img_width": "64",
   "cell_atn_img_height": "64"
  }
 ]
}
