{
<<<<<<< HEAD
 "element_count": 15,
=======
 "element_count": 16,
>>>>>>> podcasts
 "items": [
  {
   "name": "Playlist",
   "app_ref_name": "playlist",
   "event_name": "playlist_android",
   "nxt_scrn_title": "Playlist",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPlaylistMaster.php",
   "src_url": "",
   "view_type": "list11",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Podcasts",
   "app_ref_name": "podcastShows",
   "event_name": "podcasts_android",
   "nxt_scrn_title": "Podcasts",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastMaster.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Videos",
   "app_ref_name": "videos",
   "event_name": "",
   "nxt_scrn_title": "Videos",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getVideos.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "YouTube",
   "app_ref_name": "youtube",
   "event_name": "",
   "nxt_scrn_title": "YouTube",
   "nxt_scrn_url": "https://www.youtube.com/channel/UCstation000000000000001",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Schedule",
   "app_ref_name": "schedule",
   "event_name": "",
   "nxt_scrn_title": "Schedule",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getScheduleMaster.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Facebook",
   "app_ref_name": "facebook",
   "event_name": "facebook_android",
   "nxt_scrn_title": "Facebook",
   "nxt_scrn_url": "https://ws.stationapi.example/rss/social.xml",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Weather",
   "app_ref_name": "weather",
   "event_name": "",
   "nxt_scrn_title": "Weather",
   "nxt_scrn_url": "https://ws.stationapi.example/web/weather.html",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Traffic",
   "app_ref_name": "traffic",
   "event_name": "",
   "nxt_scrn_title": "Traffic",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/getTrafficMaster.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Alarm",
   "app_ref_name": "alarm",
   "event_name": "",
   "nxt_scrn_title": "Alarm",
   "nxt_scrn_url": "",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Record message",
   "app_ref_name": "recordMessage",
   "event_name": "",
   "nxt_scrn_title": "Record a message",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/setAudioMessageMaster.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Text The Station",
   "app_ref_name": "textStation",
   "event_name": "",
   "nxt_scrn_title": "Text The Station",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/setTextStation.php",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "ad",
   "app_ref_name": "ad",
   "nxt_scrn_title": "",
   "nxt_scrn_url": "",
   "enabled_url": "",
   "enabled_md5": ""
  },
  {
   "name": "Stations",
   "app_ref_name": "stations",
   "event_name": "",
   "nxt_scrn_title": "Stations",
   "nxt_scrn_url": "",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Downloads",
   "app_ref_name": "downloads",
   "event_name": "",
   "nxt_scrn_title": "Downloads",
   "nxt_scrn_url": "",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Website",
   "app_ref_name": "website",
   "event_name": "",
   "nxt_scrn_title": "Website",
   "nxt_scrn_url": "https://ws.stationapi.example/web/content.html",
   "src_url": "",
   "view_type": "web2",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "About",
   "app_ref_name": "about",
   "event_name": "",
   "nxt_scrn_title": "About the station",
   "nxt_scrn_url": "https://ws.stationapi.example/web/about.html",
   "src_url": "",
   "view_type": "web",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  },
  {
   "name": "Settings",
   "app_ref_name": "settings",
   "event_name": "",
   "nxt_scrn_title": "Settings",
   "nxt_scrn_url": "",
   "src_url": "",
   "view_type": "",
   "view_scrn": "",
   "enabled_url": "https://ws.stationapi.example/img/station/menu.png",
   "enabled_md5": "10e91b839064d1a82c2efaac9d973f79"
  }
 ]
}
