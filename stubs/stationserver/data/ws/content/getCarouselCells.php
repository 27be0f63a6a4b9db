{
 "cells": [
  {"cell_id": "k1", "cell_img": "https://ws.stationapi.example/img/content/podcast.png", "cell_img_width": "64", "cell_img_height": "64", "cell_img_md5": "1a4cfc3fbd73acda338b34191bf2b25b", "cell_txt": "Morning Talk", "cell_atn_url": "https://ws.stationapi.example/ws/content/getPodcastEpisodes1.php", "cell_atn_dest": "podcast"},
  {"cell_id": "k2", "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_width": "64", "cell_img_height": "64", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "cell_txt": "Station News", "cell_atn_url": "https://ws.stationapi.example/web/content.html", "cell_atn_dest": "web"}
 ]
}
