{
 "data_type": 1,
 "error": "",
 "lead_audio_url": "https://ws.stationapi.example/audio/weather.mp3",
 "forecast_audio_url": "https://ws.stationapi.example/audio/forecast.mp3",
 "items": []
}
