{
 "cells": [
  {"cell_id": "w1", "cell_img": "https://ws.stationapi.example/rss/img/news.png", "cell_img_width": "64", "cell_img_height": "48", "cell_img_md5": "365547a3a3c6f8bc638c2ffe58b2d27e", "cell_txt": "Station News", "cell_atn_url": "https://ws.stationapi.example/web/content.html", "cell_atn_dest": "web"}
 ]
}
