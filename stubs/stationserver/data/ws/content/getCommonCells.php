{
 "cells": [
  {"cell_id": "c1", "cell_title": "Morning Talk", "cell_subtitle": "Weekdays 6-10", "cell_txt": "Listen again", "cell_img": "https://ws.stationapi.example/img/content/podcast.png", "cell_img_md5": "1a4cfc3fbd73acda338b34191bf2b25b", "cell_atn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php", "cell_atn_dest": "podcast", "audio_url": ""},
  {"cell_id": "c2", "cell_title": "Song 3", "cell_subtitle": "Artist 3", "cell_txt": "Now playing", "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "cell_atn_url": "https://ws.stationapi.example/ws/content/getSongInfo.php?song_id=s3", "cell_atn_dest": "songinfo", "audio_url": "https://ws.stationapi.example/stream/live.mp3"}
 ]
}
