{
 "data_type": 0,
 "error": "",
 "items": [
  {
   "audio_url": "https://ws.stationapi.example/audio/traffic1.mp3"
  },
  {
   "audio_url": "https://ws.stationapi.example/audio/traffic2.mp3"
  }
 ]
}
