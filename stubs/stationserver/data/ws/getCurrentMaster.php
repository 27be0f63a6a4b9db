{
 "polling_url": "https://ws.stationapi.example/ws/getCurrentMaster.php",
 "polling_time": 30000,
 "pre_roll_audio_url": "https://ws.stationapi.example/ws/getPrerollAudio.php",
 "pre_roll_audio_interval": "3600",
 "ad_site_id": "",
 "ad_partner_id": "",
 "ad_parameters": "",
 "ad_width": "320",
 "ad_height": "50",
 "ad_poll": "60",
 "ad_interstitial_image_site_id": "site-interstitial",
 "ad_interstitial_image_partner_id": "partner-1",
 "ad_interstitial_image_parameters": "",
 "ad_interstitial_image_width": "",
 "ad_interstitial_image_height": "",
 "ad_interstitial_image_lib_type": 2,
 "ad_interstitial_poll": 0,
 "items_md5": "",
 "items": [
  {
   "line1": "Now playing",
   "line2": "",
   "line3": "",
   "cell_img": "",
   "cell_img_md5": "",
   "cell_atn_type": "song_info",
   "cell_atn_url": ""
  }
 ]
}
