{
 "interval": 600,
 "items": [
  {
   "audio_id": "bn1",
   "audio_url": "https://ws.stationapi.example/audio/news.mp3",
   "image_url": "https://ws.stationapi.example/img/content/cover.png",
   "image_md5": "60e43037d71974fff350a3cf7d20c23d",
   "time": "2024-01-01 08:00:00",
   "lines": [
    "Breaking news",
    "Main street is closed for the parade"
   ]
  }
 ]
}
