{
 "podcast_id": "p2", "name": "Music Stories", "podcast_name": "Music Stories", "podcast_description": "Songs and the people behind them",
 "img_url": "https://ws.stationapi.example/img/content/cover.png", "img_md5": "60e43037d71974fff350a3cf7d20c23d", "img_width": "64", "img_height": "64",
 "episodes": [
  {"id": "p2e2", "title": "The summer hit", "description": "How it was written", "audio_url": "https://ws.stationapi.example/media/p2e2.mp3"},
  {"id": "p2e1", "title": "The first single", "description": "A band's beginning", "audio_url": "https://ws.stationapi.example/media/p2e1.mp3"}
 ]
}
