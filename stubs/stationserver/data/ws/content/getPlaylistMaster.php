{
 "cells": [
  {"cell_id": "s3", "cell_title": "Song 3", "cell_subtitle": "Artist 3", "cell_txt": "10:12", "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "cell_atn_url": "https://ws.stationapi.example/ws/content/getSongInfo.php?song_id=s3", "cell_atn_dest": "songinfo"},
  {"cell_id": "s2", "cell_title": "Song 2", "cell_subtitle": "Artist 2", "cell_txt": "10:08", "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "cell_atn_url": "https://ws.stationapi.example/ws/content/getSongInfo.php?song_id=s2", "cell_atn_dest": "songinfo"},
  {"cell_id": "s1", "cell_title": "Song 1", "cell_subtitle": "Artist 1", "cell_txt": "10:04", "cell_img": "https://ws.stationapi.example/img/content/cover.png", "cell_img_md5": "60e43037d71974fff350a3cf7d20c23d", "cell_atn_url": "https://ws.stationapi.example/ws/content/getSongInfo.php?song_id=s1", "cell_atn_dest": "songinfo"}
 ]
}
