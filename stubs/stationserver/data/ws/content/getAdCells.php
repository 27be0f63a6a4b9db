{
 "title_layout": "Sponsored", "layout_more_url": "", "layout_more_dest": "",
 "cells": [
  {"ad_display_site_id": "site-1", "ad_display_partner_id": "partner-1", "ad_display_parameters": "position=>main||size=>300x250", "ad_display_poll": "60", "ad_type": "banner"}
 ]
}
