-- Result details, one row per result id and key. Filled by SpeedTestDBContract.ResultDetailTable.formatTemplate.
CREATE TABLE %1$s (
%2$s INTEGER NOT NULL,
%3$s TEXT NOT NULL,
%4$s TEXT,
%5$s TEXT,
%6$s INTEGER,
%7$s REAL,
PRIMARY KEY (%8$s, %9$s)
)
