{
 "podcast_id": "p1", "name": "Morning Talk", "podcast_name": "Morning Talk",
 "eol": "1", "nxt_list_url": "",
 "episodes": [
  {"id": "p1e1", "title": "Episode 1", "description": "The first show", "audio_url": "https://ws.stationapi.example/media/p1e1.mp3"}
 ]
}
