{
 "page_name": "Song Info",
 "cover_art": "https://ws.stationapi.example/img/content/cover.png",
 "line1": "Song", "line2": "", "line3": "Artist", "line4": "", "line5": "Album", "line6": "First Album", "line7": "Songs on the album",
 "songs": ["Song 1", "Song 2", "Song 3"],
 "audio_url": "https://ws.stationapi.example/stream/live.mp3", "video_url": "", "merc_song_url": "https://ws.stationapi.example/web/content.html"
}
