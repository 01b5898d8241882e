-- Builds the read-only lookup database shipped in assets (ReadOnlyDatabaseHelper copies it out):
-- rm -f src/main/assets/databases/lookupdata.db && sqlite3 src/main/assets/databases/lookupdata.db < src/main/sql/lookupdata.sql

PRAGMA page_size = 1024;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- searchString is the name lowercased without spaces; findByQueryString prefix-matches it.
CREATE TABLE CityData (cityId INTEGER PRIMARY KEY, name TEXT NOT NULL, state TEXT, countryCode TEXT NOT NULL,
    timezone TEXT NOT NULL, searchString TEXT NOT NULL DEFAULT '');

-- the seeded saved cities
INSERT INTO CityData (cityId, name, state, countryCode, timezone) VALUES
(5391959, 'San Francisco', 'CA', 'US', 'America/Los_Angeles'),
(2988507, 'Paris', NULL, 'FR', 'Europe/Paris'),
-- the venues of EventLocation, with its city ids and time zones
(2158177, 'Melbourne', NULL, 'AU', 'Australia/Melbourne'),
(1735161, 'Kuala Lumpur', NULL, 'MY', 'Asia/Kuala_Lumpur'),
(1796236, 'Shanghai', NULL, 'CN', 'Asia/Shanghai'),
(290269, 'Sakhir', NULL, 'BH', 'Asia/Bahrain'),
(6544100, 'Montmelo', NULL, 'ES', 'Europe/Madrid'),
(3009937, 'Monaco', NULL, 'MC', 'Europe/Monaco'),
(6077243, 'Montreal', NULL, 'CA', 'America/Montreal'),
(2773887, 'Spielberg', NULL, 'AT', 'Europe/Vienna'),
(2635597, 'Towcester', NULL, 'GB', 'Europe/London'),
(2902852, 'Hockenheim', NULL, 'DE', 'Europe/Berlin'),
(7284828, 'Budapest', NULL, 'HU', 'Europe/Budapest'),
(2791834, 'Malmedy', NULL, 'BE', 'Europe/Brussels'),
(3172629, 'Monza', NULL, 'IT', 'Europe/Rome'),
(1880252, 'Singapore', NULL, 'SG', 'Asia/Singapore'),
(1851348, 'Suzuka', NULL, 'JP', 'Asia/Tokyo'),
(491422, 'Sochi', NULL, 'RU', 'Europe/Moscow'),
(4671654, 'Austin', 'TX', 'US', 'America/Chicago'),
(3530597, 'Mexico City', NULL, 'MX', 'America/Mexico_City'),
(3448439, 'Sao Paulo', NULL, 'BR', 'America/Sao_Paulo'),
(292968, 'Abu Dhabi', NULL, 'AE', 'Asia/Dubai'),
-- more cities for the location search
(5128581, 'New York', 'NY', 'US', 'America/New_York'),
(4335045, 'New Orleans', 'LA', 'US', 'America/Chicago'),
(5101798, 'Newark', 'NJ', 'US', 'America/New_York'),
(2641673, 'Newcastle upon Tyne', NULL, 'GB', 'Europe/London'),
(1261481, 'New Delhi', NULL, 'IN', 'Asia/Kolkata'),
(4717560, 'Paris', 'TX', 'US', 'America/Chicago'),
(5368361, 'Los Angeles', 'CA', 'US', 'America/Los_Angeles'),
(5391811, 'San Diego', 'CA', 'US', 'America/Los_Angeles'),
(5392171, 'San Jose', 'CA', 'US', 'America/Los_Angeles'),
(4726206, 'San Antonio', 'TX', 'US', 'America/Chicago'),
(4887398, 'Chicago', 'IL', 'US', 'America/Chicago'),
(2643743, 'London', NULL, 'GB', 'Europe/London'),
(2950159, 'Berlin', NULL, 'DE', 'Europe/Berlin'),
(3128760, 'Barcelona', NULL, 'ES', 'Europe/Madrid'),
(3117735, 'Madrid', NULL, 'ES', 'Europe/Madrid'),
(2992166, 'Montpellier', NULL, 'FR', 'Europe/Paris'),
(1850147, 'Tokyo', NULL, 'JP', 'Asia/Tokyo'),
(6167865, 'Toronto', NULL, 'CA', 'America/Toronto');

UPDATE CityData SET searchString = lower(replace(name, ' ', ''));

CREATE TABLE PhotoPack (photoPackId INTEGER PRIMARY KEY, title TEXT NOT NULL, ordinal INTEGER NOT NULL,
    coverImageName TEXT, isFree INTEGER NOT NULL, appleProductId TEXT NOT NULL);

INSERT INTO PhotoPack VALUES
(1, 'Racing Elements', 1, 'senna-prost-93-donington-01', 1, 'com.selvilor.RacingElements.BasePack'),
(2, 'Unlock All', 2, 'hunt-76-japan-01', 0, 'com.selvilor.RacingElements.UnlockAll');

-- caption: a literal \n marks each line break. iPhone4Center: the point of the picture, in its
-- pixels, that FullScreenImageView centres (the placeholders are 90x160).
CREATE TABLE PhotoPackImage (photoPackImageId INTEGER PRIMARY KEY, photoPackId INTEGER NOT NULL,
    imageName TEXT NOT NULL, caption TEXT NOT NULL, summary TEXT NOT NULL, iPhone4Center TEXT,
    iPhone5Center TEXT, photographer TEXT NOT NULL, weather TEXT NOT NULL, webPageUrl TEXT, imageUrl TEXT,
    wikiUrl TEXT, isBlackAndWhite INTEGER NOT NULL DEFAULT 0, isBonus INTEGER NOT NULL DEFAULT 0);

INSERT INTO PhotoPackImage (photoPackImageId, photoPackId, imageName, caption, summary, iPhone4Center,
    photographer, weather, wikiUrl) VALUES
(1, 1, 'alonso-01-belgium-01', 'Fernando Alonso\nBelgian Grand Prix, Spa 2001', '<b>Spa, 2001.</b><br>A rookie season.', '{45, 80}', 'phc', 'Dry', NULL),
(2, 1, 'fangio-57-germany-02', 'Juan Manuel Fangio\nGerman Grand Prix, Nürburgring 1957', '<b>Nürburgring, 1957.</b><br>His last championship win.', '{40, 70}', 'bc', 'Dry', 'http://en.wikipedia.org/wiki/1957_German_Grand_Prix'),
(3, 1, 'hamilton-13-monaco-04', 'Lewis Hamilton\nMonaco Grand Prix 2013', '<b>Monaco, 2013.</b><br>The harbour in the sun.', '{50, 90}', 'phc', 'Dry', NULL),
(4, 1, 'stewart-69-england-01', 'Jackie Stewart\nBritish Grand Prix, Silverstone 1969', '<b>Silverstone, 1969.</b><br>A summer duel.', '{45, 80}', 'bc', 'Dry', 'http://en.wikipedia.org/wiki/1969_British_Grand_Prix'),
(5, 1, 'vettel-12-monaco-01', 'Sebastian Vettel\nMonaco Grand Prix 2012', '<b>Monaco, 2012.</b><br>Through the tunnel.', '{45, 80}', 'phc', 'Dry', NULL),
(6, 1, 'senna-prost-93-donington-01', 'Ayrton Senna and Alain Prost\nEuropean Grand Prix, Donington 1993', '<b>Donington, 1993.</b><br>The first lap in the rain.', '{45, 80}', 'phc', 'Wet', 'http://en.wikipedia.org/wiki/1993_European_Grand_Prix'),
(7, 1, 'hamilton-08-england-06', 'Lewis Hamilton\nBritish Grand Prix, Silverstone 2008', '<b>Silverstone, 2008.</b><br>Spray all afternoon.', '{50, 80}', 'phc', 'Wet', 'http://en.wikipedia.org/wiki/2008_British_Grand_Prix'),
(8, 1, 'clark-63-belgium-01', 'Jim Clark\nBelgian Grand Prix, Spa 1963', '<b>Spa, 1963.</b><br>Rain in the Ardennes.', '{45, 80}', 'bc', 'Wet', NULL),
(9, 1, 'stewart-68-germany-01', 'Jackie Stewart\nGerman Grand Prix, Nürburgring 1968', '<b>Nürburgring, 1968.</b><br>Fog and rain.', '{45, 90}', 'bc', 'Wet', 'http://en.wikipedia.org/wiki/1968_German_Grand_Prix'),
(10, 1, 'button-11-canada-08', 'Jenson Button\nCanadian Grand Prix, Montreal 2011', '<b>Montreal, 2011.</b><br>The longest race.', '{45, 80}', 'phc', 'Wet', NULL),
(11, 2, 'moss-55-england-01', 'Stirling Moss\nBritish Grand Prix, Aintree 1955', '<b>Aintree, 1955.</b><br>A home win.', '{45, 80}', 'bc', 'Dry', 'http://en.wikipedia.org/wiki/1955_British_Grand_Prix'),
(12, 2, 'senna-88-hungary-03', 'Ayrton Senna\nHungarian Grand Prix 1988', '<b>Hungaroring, 1988.</b><br>Dust and heat.', '{40, 80}', 'phc', 'Dry', NULL),
(13, 2, 'raikkonen-05-china-05', 'Kimi Räikkönen\nChinese Grand Prix, Shanghai 2005', '<b>Shanghai, 2005.</b><br>The season finale.', '{45, 80}', 'phc', 'Dry', NULL),
(14, 2, 'lauda-76-monaco-03', 'Niki Lauda\nMonaco Grand Prix 1976', '<b>Monaco, 1976.</b><br>Casino Square.', '{45, 70}', 'bc', 'Dry', 'http://en.wikipedia.org/wiki/1976_Monaco_Grand_Prix'),
(15, 2, 'tifosi-13-italy-01', 'The tifosi\nItalian Grand Prix, Monza 2013', '<b>Monza, 2013.</b><br>A sea of red.', '{45, 80}', 'phc', 'Dry', NULL),
(16, 2, 'senna-84-monaco-01', 'Ayrton Senna\nMonaco Grand Prix 1984', '<b>Monaco, 1984.</b><br>Stopped in the rain.', '{45, 80}', 'bc', 'Wet', 'http://en.wikipedia.org/wiki/1984_Monaco_Grand_Prix'),
(17, 2, 'hill-96-spain-01', 'Damon Hill\nSpanish Grand Prix, Barcelona 1996', '<b>Barcelona, 1996.</b><br>A wet afternoon.', '{45, 80}', 'phc', 'Wet', NULL),
(18, 2, 'hunt-76-japan-01', 'James Hunt\nJapanese Grand Prix, Fuji 1976', '<b>Fuji, 1976.</b><br>The title decided in the rain.', '{50, 80}', 'bc', 'Wet', 'http://en.wikipedia.org/wiki/1976_Japanese_Grand_Prix'),
(19, 2, 'vettel-08-italy-13', 'Sebastian Vettel\nItalian Grand Prix, Monza 2008', '<b>Monza, 2008.</b><br>A first win, in the wet.', '{45, 80}', 'phc', 'Wet', 'http://en.wikipedia.org/wiki/2008_Italian_Grand_Prix'),
(20, 2, 'hill-94-japan-01', 'Damon Hill\nJapanese Grand Prix, Suzuka 1994', '<b>Suzuka, 1994.</b><br>Standing water.', '{45, 80}', 'phc', 'Wet', NULL);

UPDATE PhotoPackImage SET iPhone5Center = iPhone4Center,
    webPageUrl = 'http://www.photoarchive.example/Photo/' || imageName,
    imageUrl = 'http://www.photoarchive.example/Photo/' || imageName || '.jpg';
UPDATE PhotoPackImage SET isBlackAndWhite = 1 WHERE imageName = 'fangio-57-germany-02';
