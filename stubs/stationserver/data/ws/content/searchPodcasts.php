{
 "items": [
  {"type": 1, "podcast_id": "p1", "line_name": "Morning Talk", "line_description": "The best of the morning show", "line_additional_description": "Weekdays",
   "img_url": "https://ws.stationapi.example/img/content/podcast.png", "img_md5": "1a4cfc3fbd73acda338b34191bf2b25b", "img_width": "64", "img_height": "64",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php"},
  {"type": 2, "podcast_id": "p2", "podcast_episode_id": "p2e2", "podcast_show": "The summer hit", "podcast_episode_description": "How it was written",
   "line_description": "Music Stories", "line_additional_description": "Music Stories",
   "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d",
   "img_square_url": "https://ws.stationapi.example/img/content/cover.png", "img_square_md5": "60e43037d71974fff350a3cf7d20c23d",
   "audio_url": "https://ws.stationapi.example/media/p2e2.mp3", "nxt_scrn_url": "https://ws.stationapi.example/media/p2e2.mp3"}
 ]
}
