{
 "data_type": 1,
 "error": "",
 "lead_audio_url": "${lead_audio_url}",
 "forecast_audio_url": "${forecast_audio_url}",
 "items": []
}
