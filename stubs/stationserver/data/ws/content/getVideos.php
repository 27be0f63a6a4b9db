{
 "items": [
  {"type": 2, "podcast_id": "v1", "podcast_episode_id": "v1e1", "podcast_show": "Studio tour", "podcast_episode_description": "A walk through the studio",
   "line_name": "Studio tour", "line_description": "A walk through the studio", "line_additional_description": "Videos",
   "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "img_width": "64", "img_height": "64",
   "nxt_scrn_url": "https://ws.stationapi.example/media/studio.mp4"}
 ]
}
