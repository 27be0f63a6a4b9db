{
 "data_type": 1,
 "error": "",
 "lead_audio_url": "https://ws.stationapi.example/stream/live.mp3",
 "forecast_audio_url": "https://ws.stationapi.example/stream/live.aac",
 "items": []
}
