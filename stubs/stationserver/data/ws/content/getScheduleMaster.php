{
 "days": [
  {"day": "monday", "programs": [{"start_time": "06:00", "end_time": "10:00", "title": "Morning Talk"}, {"start_time": "10:00", "end_time": "15:00", "title": "Music all day"}]},
  {"day": "tuesday", "programs": [{"start_time": "06:00", "end_time": "10:00", "title": "Morning Talk"}, {"start_time": "20:00", "end_time": "22:00", "title": "Music Stories"}]},
  {"day": "wednesday", "programs": [{"start_time": "06:00", "end_time": "10:00", "title": "Morning Talk"}]},
  {"day": "thursday", "programs": [{"start_time": "06:00", "end_time": "10:00", "title": "Morning Talk"}]},
  {"day": "friday", "programs": [{"start_time": "06:00", "end_time": "10:00", "title": "Morning Talk"}, {"start_time": "18:00", "end_time": "23:00", "title": "Friday night mix"}]},
  {"day": "saturday", "programs": [{"start_time": "09:00", "end_time": "12:00", "title": "Weekend charts"}]},
  {"day": "sunday", "programs": [{"start_time": "10:00", "end_time": "12:00", "title": "Sunday brunch"}]}
 ]
}
