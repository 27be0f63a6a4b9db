{
 "ad_sync_id": "ak=standin42",
 "ad_sync_poll": 300
}
