{
 "page_title": "Traffic",
 "page_name": "traffic",
 "city": "Springfield",
 "play_all_url": "https://ws.stationapi.example/ws/getTrafficMaster.php?major_ids=",
 "ad_list_site_id": "",
 "ad_list_partner_id": "",
 "ad_list_parameters": "",
 "ad_list_width": 320,
 "ad_list_height": 50,
 "items": [
  {
   "id": "t1",
   "line1": "Highway 1 northbound",
   "line2": "Slow traffic near exit 4",
   "image_url": "",
   "image_md5": "",
   "audio_url": "https://ws.stationapi.example/audio/traffic1.mp3",
   "road_condition": 3,
   "road_condition_image_url": "https://ws.stationapi.example/img/station/button_enabled.png",
   "road_condition_image_md5": "ccd398deaa6e02e9fa00cb30a86dc558"
  },
  {
   "id": "t2",
   "line1": "Main street",
   "line2": "Closed for the parade",
   "image_url": "",
   "image_md5": "",
   "audio_url": "https://ws.stationapi.example/audio/traffic2.mp3",
   "road_condition": 4,
   "road_condition_image_url": "https://ws.stationapi.example/img/station/button_pressed.png",
   "road_condition_image_md5": "14d0d6b006f9ea254a6f84c3126c3c0b"
  }
 ],
 "legend": [
  {
   "title": "Clear",
   "img_url": "https://ws.stationapi.example/img/station/button_enabled.png",
   "img_md5": "ccd398deaa6e02e9fa00cb30a86dc558",
   "road_condition": 1
  },
  {
   "title": "Slight delays",
   "img_url": "https://ws.stationapi.example/img/station/button_enabled.png",
   "img_md5": "ccd398deaa6e02e9fa00cb30a86dc558",
   "road_condition": 2
  },
  {
   "title": "Expect delays",
   "img_url": "https://ws.stationapi.example/img/station/button_enabled.png",
   "img_md5": "ccd398deaa6e02e9fa00cb30a86dc558",
   "road_condition": 3
  },
  {
   "title": "Blocked",
   "img_url": "https://ws.stationapi.example/img/station/button_enabled.png",
   "img_md5": "ccd398deaa6e02e9fa00cb30a86dc558",
   "road_condition": 4
  }
 ]
}
