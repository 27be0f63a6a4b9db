{
 "cells": [
  {"type": 1, "podcast_id": "p1", "line_name": "Morning Talk", "line_description": "The best of the morning show",
   "img_url": "https://ws.stationapi.example/img/content/podcast.png", "img_md5": "1a4cfc3fbd73acda338b34191bf2b25b", "img_width": "64", "img_height": "64",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php"},
  {"type": 1, "podcast_id": "p2", "line_name": "Music Stories", "line_description": "Songs and the people behind them",
   "img_url": "https://ws.stationapi.example/img/content/cover.png", "img_md5": "60e43037d71974fff350a3cf7d20c23d", "img_width": "64", "img_height": "64",
   "nxt_scrn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes2.php"}
 ]
}
