{
 "pre_roll_audio_id": "pr1",
 "pre_roll_audio_url": "https://ws.stationapi.example/audio/preroll.mp3",
 "pre_roll_audio_md5": "",
 "pre_roll_audio_interval": 3600,
 "pre_roll_audio_tracking": [
  "https://ws.stationapi.example/ws/trackPreroll.php"
 ]
}
