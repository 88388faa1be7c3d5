-- Default server until StaticDataUpdateTask fetches the list. One statement per line.
INSERT INTO server (name, hostname, port, active, city, country, country_code, priority) VALUES ('Reference server', 'speedtest-server.example', 80, 1, 'Bern', 'Switzerland', 'CH', 0)
