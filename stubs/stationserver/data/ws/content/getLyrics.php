{
 "title": "Song 3", "artist": "Artist 3",
 "lyrics": "The radio plays all night long\nAnd every street sings the song"
}
