{
 "podcast_id": "p1", "name": "Morning Talk", "podcast_name": "Morning Talk", "podcast_description": "The best of the morning show",
 "img_url": "https://ws.stationapi.example/img/content/podcast.png", "img_md5": "1a4cfc3fbd73acda338b34191bf2b25b", "img_width": "64", "img_height": "64",
 "pre_roll_audio_url": "https://ws.stationapi.example/ws/getPrerollAudio.php",
 "pre_roll_video_site_id": "site-1", "pre_roll_video_partner_id": "partner-1", "pre_roll_video_parameters": "genre=>talk||age=>30",
 "pre_roll_video_lib_type": 2, "pre_roll_video_restart_timeout": 600, "pre_roll_video_pre_roll_audio": 1,
 "eol": "0", "nxt_list_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1Page2.php",
 "episodes": [
  {"id": "p1e3", "title": "Episode 3", "description": "Guests in the studio", "audio_url": "https://ws.stationapi.example/media/p1e3.mp3"},
  {"id": "p1e2", "title": "Episode 2", "description": "Listeners call in", "audio_url": "https://ws.stationapi.example/media/p1e2.mp3"}
 ]
}
