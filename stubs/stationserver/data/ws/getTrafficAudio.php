{
 "data_type": 0,
 "error": "",
 "items": [
  {
   "audio_url": "https://ws.stationapi.example/stream/live.mp3"
  },
  {
   "audio_url": "https://ws.stationapi.example/stream/live.aac"
  }
 ]
}
