-- Schema of assets/videos.db, the users' videos store that VideoDatabaseHelper copies into place
-- (it creates no tables itself). The db is committed, built from this file with:
--   rm -f src/main/assets/videos.db && sqlite3 src/main/assets/videos.db < src/main/assets-src/videos.sql
-- Flag columns are NOT NULL with a default: saveVideos' INSERT OR REPLACE gives NULL for the local
-- flags of a new video, and REPLACE turns that NULL into the default 0.
PRAGMA page_size = 1024;

CREATE TABLE Videos (
    VideoId TEXT PRIMARY KEY NOT NULL,
    ChannelId TEXT,
    Title TEXT,
    ThumbLink TEXT,
    LikesCount INTEGER NOT NULL DEFAULT 0,
    Important INTEGER NOT NULL DEFAULT 0,
    PublishDatetime TEXT,
    Blocked INTEGER NOT NULL DEFAULT 0,
    Reported INTEGER NOT NULL DEFAULT 0,
    ReportSended INTEGER NOT NULL DEFAULT 0,
    Liked INTEGER NOT NULL DEFAULT 0,
    LikeSended INTEGER NOT NULL DEFAULT 0,
    Deleted INTEGER NOT NULL DEFAULT 0,
    Paid INTEGER NOT NULL DEFAULT 0
);

-- LastUpdate is the date the next download asks from (the server's showDate format).
CREATE TABLE Global (
    LastUpdate TEXT NOT NULL,
    DBVersion INTEGER NOT NULL
);

INSERT INTO Global (LastUpdate, DBVersion) VALUES ('2000-01-01 00:00:00', 2);
