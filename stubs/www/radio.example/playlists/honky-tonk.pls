[playlist]
NumberOfEntries=2
File1=http://radio.example/stream/honky-tonk
Title1=Honky Tonk Radio
File2=http://radio.example/stream/honky-tonk-backup
Version=2
