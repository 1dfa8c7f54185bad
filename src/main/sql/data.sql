-- Bundled word database: build/resources.sh runs `sqlite3 target/assets/data.jpg < data.sql`,
-- and app.lesson.DatabaseHelper copies that asset over data.sqlite.
--
-- Layout: 11 sections (books), 20 distinct words each, all at level 1, harder by section.
-- rank is global and contiguous: section s holds ranks 20*(s-1)+1 .. 20*s, and the word list shows
-- it. headRank is the first rank of the word's level in its section (indexInLevel = rank - headRank);
-- hiddenRank orders the rows. A word with two parts ('ferment', n and v) has two rows with the same
-- rank and consecutive hiddenRanks, so the lists merge them into "(n)(v)".
--
-- Audio: a lesson link is audioPath || wordText || one of '01.mp3', '02.mp3', '.mp3', '-pause.mp3'
-- (LessonActivity). It is the URL path after ".../apps/vocab" and its md5 is the cache file name
-- (FileEntry.getCachePathFor). tblFileName lists the same files per book with
-- Path || FileName equal to that link (Path = audioPath || wordText, FileName = the suffix), so
-- FileEntry.getLocalPath and getDownloadUrl name the same file. Word texts are plain lowercase
-- letters so a link needs no escaping in the HTML, the JavaScript string or the URL.

.bail on
BEGIN;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE tblVocabulary (
    wordText   TEXT    NOT NULL,
    rank       INTEGER NOT NULL,
    part       TEXT    NOT NULL,
    section    INTEGER NOT NULL,
    level      INTEGER NOT NULL,
    headRank   INTEGER NOT NULL,
    hiddenRank INTEGER NOT NULL UNIQUE,
    audioPath  TEXT    NOT NULL,
    meaning    TEXT    NOT NULL,
    usage1 TEXT, example1 TEXT,
    usage2 TEXT, example2 TEXT,
    usage3 TEXT, example3 TEXT,
    usage4 TEXT, example4 TEXT,
    usage5 TEXT, example5 TEXT,
    usage6 TEXT, example6 TEXT,
    wordFR TEXT, wordKO TEXT, wordAR TEXT, wordBN TEXT, wordHI TEXT, wordTA TEXT, wordCN TEXT,
    wordDE TEXT, wordIL TEXT, wordID TEXT, wordIT TEXT, wordJA TEXT, wordPL TEXT, wordPT TEXT,
    wordRU TEXT, wordES TEXT, wordTH TEXT, wordTR TEXT, wordVI TEXT
);

-- Read by FileEntry by column position (No, Book, Path, FileName); same shape as the user.tblFileName
-- that DatabaseHelper.onOpen creates.
CREATE TABLE tblFileName (
    No       INTEGER PRIMARY KEY,
    Book     TEXT,
    Path     TEXT,
    FileName TEXT
);

-- Staging table: rows in word order (seq), grouped by section in increasing order.
CREATE TEMP TABLE w (
    seq INTEGER PRIMARY KEY, section INTEGER NOT NULL, wordText TEXT NOT NULL, part TEXT NOT NULL,
    meaning TEXT NOT NULL, usage1 TEXT NOT NULL, example1 TEXT NOT NULL, usage2 TEXT, example2 TEXT
);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(1,'house','n','a building that people live in','a big house','They live in a big house near the park.','house keys','I left my house keys on the table.'),
(1,'water','n','the clear liquid that we drink','a glass of water','Can I have a glass of water, please?',NULL,NULL),
(1,'friend','n','a person you know well and like','best friend','Anna is my best friend.','make friends','It is easy to make friends at school.'),
(1,'eat','v','to put food in your mouth and swallow it','eat breakfast','We eat breakfast at seven.',NULL,NULL),
(1,'happy','adj','feeling pleased and glad','feel happy','The good news made her feel happy.',NULL,NULL),
(1,'big','adj','large in size or amount','a big dog','A big dog ran across the street.',NULL,NULL),
(1,'family','n','parents and their children','a large family','He comes from a large family.',NULL,NULL),
(1,'morning','n','the early part of the day','in the morning','I drink coffee in the morning.','good morning','She said good morning to everyone.'),
(1,'walk','v','to move on foot at a normal speed','walk to school','The children walk to school every day.',NULL,NULL),
(1,'book','n','a set of printed pages that you read','read a book','She reads a book before bed.',NULL,NULL),
(1,'small','adj','little in size','a small room','The hotel room was small but clean.',NULL,NULL),
(1,'school','n','a place where children go to learn','go to school','My little brother goes to school by bus.',NULL,NULL),
(1,'sleep','v','to rest with your eyes closed','sleep well','Did you sleep well last night?',NULL,NULL),
(1,'open','v','to move something so that it is not shut','open the window','Please open the window; it is hot in here.',NULL,NULL),
(1,'cold','adj','having a low temperature','a cold day','Wear a coat; it is a cold day.','cold water','He washed his face with cold water.'),
(1,'quickly','adv','at a fast speed','walk quickly','She walked quickly to catch the bus.',NULL,NULL),
(1,'door','n','a panel you open to go into a room','knock on the door','Someone is knocking on the door.',NULL,NULL),
(1,'help','v','to make it easier for someone to do something','help with homework','My dad helps me with my homework.',NULL,NULL),
(1,'green','adj','having the color of grass','green leaves','The trees have green leaves in spring.',NULL,NULL),
(1,'money','n','coins and paper notes used to buy things','save money','We are saving money for a holiday.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(2,'ask','v','to say something in order to get an answer','ask a question','May I ask a question?','ask for help','Do not be afraid to ask for help.'),
(2,'answer','n','something you say or write in reply','the right answer','She gave the right answer.',NULL,NULL),
(2,'busy','adj','having a lot of things to do','a busy day','I had a very busy day at work.',NULL,NULL),
(2,'cheap','adj','not costing much money','cheap tickets','We found cheap tickets to Rome.',NULL,NULL),
(2,'city','n','a large and important town','city center','The hotel is in the city center.',NULL,NULL),
(2,'clean','v','to remove dirt from something','clean the house','We clean the house every Saturday.',NULL,NULL),
(2,'early','adv','before the usual or expected time','get up early','I get up early on Mondays.',NULL,NULL),
(2,'forget','v','to not remember something','forget a name','I always forget his name.','forget to','Do not forget to lock the door.'),
(2,'garden','n','a piece of land where plants grow','in the garden','The children are playing in the garden.',NULL,NULL),
(2,'heavy','adj','weighing a lot','a heavy bag','This bag is too heavy to carry.',NULL,NULL),
(2,'hungry','adj','wanting or needing food','feel hungry','I always feel hungry after swimming.',NULL,NULL),
(2,'kitchen','n','the room where food is cooked','kitchen table','We eat at the kitchen table.',NULL,NULL),
(2,'learn','v','to get knowledge or a new skill','learn English','She is learning English at night school.',NULL,NULL),
(2,'noisy','adj','making a lot of loud sound','noisy neighbors','Our neighbors are very noisy at night.',NULL,NULL),
(2,'often','adv','many times; frequently','often visit','We often visit our grandparents.',NULL,NULL),
(2,'price','n','the amount of money something costs','a low price','I bought this coat at a low price.',NULL,NULL),
(2,'quiet','adj','making very little noise','a quiet street','They live on a quiet street.','keep quiet','Please keep quiet in the library.'),
(2,'travel','v','to go from one place to another','travel abroad','They travel abroad every summer.',NULL,NULL),
(2,'weather','n','how hot, cold, wet or dry it is outside','bad weather','The game stopped because of bad weather.',NULL,NULL),
(2,'young','adj','not having lived for very long','a young man','A young man helped me with my bags.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(3,'borrow','v','to take something that you will give back','borrow a pen','Can I borrow your pen for a minute?',NULL,NULL),
(3,'careful','adj','paying attention to avoid mistakes or danger','be careful','Be careful when you cross the road.',NULL,NULL),
(3,'choose','v','to pick one thing from several','choose a dress','It took her an hour to choose a dress.','choose between','You must choose between the two jobs.'),
(3,'country','n','a nation with its own land and government','a foreign country','Have you ever lived in a foreign country?',NULL,NULL),
(3,'decide','v','to make a choice after thinking','decide to','We decided to stay at home.',NULL,NULL),
(3,'enough','adj','as much as is needed','enough time','We do not have enough time to finish.',NULL,NULL),
(3,'explain','v','to make something clear and easy to understand','explain a rule','The teacher explained the rule again.',NULL,NULL),
(3,'famous','adj','known by many people','a famous singer','A famous singer lives in this street.',NULL,NULL),
(3,'journey','n','a trip from one place to another','a long journey','The journey took six hours by train.',NULL,NULL),
(3,'lazy','adj','not wanting to work or make an effort','a lazy afternoon','We spent a lazy afternoon by the pool.',NULL,NULL),
(3,'neighbor','n','a person who lives next to you','next-door neighbor','Our next-door neighbor has two cats.',NULL,NULL),
(3,'polite','adj','having good manners','a polite reply','He gave a polite reply to the letter.',NULL,NULL),
(3,'promise','v','to say that you will surely do something','promise to','I promise to call you tomorrow.',NULL,NULL),
(3,'rarely','adv','not often','rarely see','We rarely see snow here.',NULL,NULL),
(3,'repair','v','to fix something that is broken','repair a car','It cost a lot to repair the car.',NULL,NULL),
(3,'simple','adj','easy to understand or do','a simple question','It is a simple question with a simple answer.',NULL,NULL),
(3,'spend','v','to use money or time','spend money','She spends too much money on clothes.','spend time','I like to spend time with my family.'),
(3,'strange','adj','unusual and surprising','a strange noise','I heard a strange noise in the night.',NULL,NULL),
(3,'village','n','a very small town in the country','a small village','She grew up in a small village.',NULL,NULL),
(3,'worry','v','to keep thinking about a problem','worry about','Do not worry about the test.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(4,'accept','v','to agree to take something that is offered','accept an offer','She accepted the job offer.',NULL,NULL),
(4,'advice','n','an opinion about what someone should do','give advice','My teacher gave me good advice.',NULL,NULL),
(4,'afraid','adj','feeling fear','afraid of','My sister is afraid of spiders.',NULL,NULL),
(4,'allow','v','to let someone do something','allow to','My parents allow me to stay up late on Fridays.',NULL,NULL),
(4,'argue','v','to disagree with someone in an angry way','argue with','The brothers argue with each other all the time.',NULL,NULL),
(4,'attempt','n','an effort to do something difficult','a first attempt','He passed the exam on his first attempt.',NULL,NULL),
(4,'available','adj','able to be used or obtained','available online','The report is available online.','available for','Are you available for a meeting tomorrow?'),
(4,'behave','v','to act in a particular way','behave well','The children behaved well at the party.',NULL,NULL),
(4,'complain','v','to say that you are not happy about something','complain about','The guests complained about the noise.',NULL,NULL),
(4,'damage','n','physical harm done to something','cause damage','The storm caused damage to many homes.',NULL,NULL),
(4,'certain','adj','completely sure','certain that','I am certain that I locked the door.',NULL,NULL),
(4,'deliver','v','to take goods to a person or place','deliver a package','They will deliver the package on Monday.',NULL,NULL),
(4,'empty','adj','having nothing inside','almost empty','The fridge is almost empty.',NULL,NULL),
(4,'failure','n','a lack of success','end in failure','The plan ended in failure.',NULL,NULL),
(4,'gentle','adj','kind, calm and not rough','a gentle voice','She spoke in a gentle voice.',NULL,NULL),
(4,'improve','v','to make or become better','improve your skills','Reading will improve your English.','improve quickly','His health improved quickly.'),
(4,'nearly','adv','almost but not completely','nearly finished','I have nearly finished my work.',NULL,NULL),
(4,'opinion','n','what you think about something','in my opinion','In my opinion, the film was too long.',NULL,NULL),
(4,'prepare','v','to make ready for use or for an event','prepare for','We prepared for the exam all week.',NULL,NULL),
(4,'suddenly','adv','quickly and without warning','suddenly stop','The car suddenly stopped.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(5,'achieve','v','to succeed in doing something after effort','achieve a goal','She achieved her goal of running a marathon.',NULL,NULL),
(5,'actually','adv','in fact; really','what actually happened','What actually happened last night?',NULL,NULL),
(5,'ancient','adj','very old; from a long time ago','ancient history','We study ancient history at university.',NULL,NULL),
(5,'annoy','v','to make someone a little angry','annoy everyone','His loud music annoys everyone.',NULL,NULL),
(5,'approve','v','to officially agree to a plan or request','approve a plan','The board approved the new plan.','approve of','Her parents do not approve of her choice.'),
(5,'attract','v','to make someone interested or come closer','attract visitors','The festival attracts thousands of visitors.',NULL,NULL),
(5,'aware','adj','knowing that something exists or is happening','aware of','Are you aware of the risks?',NULL,NULL),
(5,'brave','adj','showing no fear of danger','a brave decision','It was a brave decision to leave.',NULL,NULL),
(5,'convince','v','to make someone believe something','convince someone','She convinced me that she was right.',NULL,NULL),
(5,'curious','adj','wanting to know or learn about something','curious about','Children are curious about everything.',NULL,NULL),
(5,'depend','v','to need someone or something for support','depend on','The town depends on tourism.',NULL,NULL),
(5,'encourage','v','to give someone confidence or support','encourage to','My coach encouraged me to try again.',NULL,NULL),
(5,'estimate','v','to guess a size or value roughly','estimate the cost','They estimated the cost at ten thousand dollars.',NULL,NULL),
(5,'evidence','n','facts that show something is true','strong evidence','There is strong evidence that he is innocent.',NULL,NULL),
(5,'frequent','adj','happening often','frequent visits','She makes frequent visits to her doctor.',NULL,NULL),
(5,'generous','adj','happy to give money, time or help','a generous gift','Thank you for your generous gift.',NULL,NULL),
(5,'ignore','v','to pay no attention to something','ignore advice','He ignored my advice and got lost.',NULL,NULL),
(5,'purpose','n','the reason why something is done','on purpose','She broke the vase on purpose.','the purpose of','The purpose of the meeting is to plan the trip.'),
(5,'reduce','v','to make something smaller or less','reduce costs','The company wants to reduce costs.',NULL,NULL),
(5,'voyage','n','a long journey by sea or in space','a sea voyage','The sea voyage lasted three weeks.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(6,'abandon','v','to leave someone or something for good','abandon a car','They abandoned the car in the snow.','abandon a plan','We had to abandon our plan.'),
(6,'accurate','adj','correct and without mistakes','accurate information','The map gives accurate information.',NULL,NULL),
(6,'adapt','v','to change to fit a new situation','adapt to','It took time to adapt to the new school.',NULL,NULL),
(6,'anxious','adj','worried and nervous','anxious about','She is anxious about her exam results.',NULL,NULL),
(6,'assume','v','to believe something without proof','assume that','I assumed that you had already left.',NULL,NULL),
(6,'benefit','n','a good effect or advantage','health benefits','Walking has many health benefits.',NULL,NULL),
(6,'capable','adj','having the ability to do something','capable of','She is capable of winning the race.',NULL,NULL),
(6,'commit','v','to do something wrong or illegal','commit a crime','He did not commit the crime.',NULL,NULL),
(6,'consequence','n','a result of an action','serious consequences','Lying can have serious consequences.',NULL,NULL),
(6,'crucial','adj','extremely important','a crucial moment','This is a crucial moment in the game.',NULL,NULL),
(6,'decline','v','to become less; to politely refuse','decline sharply','Sales declined sharply last year.','decline an invitation','She declined the invitation politely.'),
(6,'efficient','adj','working well without wasting time or energy','an efficient system','The new system is fast and efficient.',NULL,NULL),
(6,'emphasize','v','to show that something is very important','emphasize the need','The report emphasizes the need for change.',NULL,NULL),
(6,'enormous','adj','extremely large','an enormous house','They live in an enormous house.',NULL,NULL),
(6,'flexible','adj','able to change or bend easily','flexible hours','I like my job because of the flexible hours.',NULL,NULL),
(6,'hesitate','v','to pause before doing or saying something','hesitate to','Do not hesitate to call me.',NULL,NULL),
(6,'obvious','adj','easy to see or understand','an obvious mistake','It was an obvious mistake.',NULL,NULL),
(6,'reluctant','adj','not wanting to do something','reluctant to','He was reluctant to admit his error.',NULL,NULL),
(6,'sufficient','adj','enough for a particular purpose','sufficient funds','We do not have sufficient funds for the project.',NULL,NULL),
(6,'threat','n','a sign that something bad may happen','a serious threat','Pollution is a serious threat to wildlife.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(7,'acquire','v','to get or gain something','acquire skills','She acquired new skills at work.',NULL,NULL),
(7,'ambiguous','adj','having more than one possible meaning','an ambiguous answer','His answer was ambiguous.',NULL,NULL),
(7,'anticipate','v','to expect something and prepare for it','anticipate problems','We did not anticipate any problems.',NULL,NULL),
(7,'arbitrary','adj','based on chance, not on reason','an arbitrary rule','The rule seems completely arbitrary.',NULL,NULL),
(7,'coherent','adj','clear and logical','a coherent argument','She made a coherent argument for change.',NULL,NULL),
(7,'compensate','v','to pay someone for loss or damage','compensate for','The airline compensated us for the delay.',NULL,NULL),
(7,'contemplate','v','to think about something carefully','contemplate leaving','He is contemplating leaving his job.',NULL,NULL),
(7,'deliberately','adv','on purpose; not by accident','deliberately ignore','She deliberately ignored my message.',NULL,NULL),
(7,'diminish','v','to become or make smaller or weaker','diminish over time','The pain diminished over time.',NULL,NULL),
(7,'elaborate','adj','detailed and carefully planned','an elaborate plan','They made an elaborate plan to escape.',NULL,NULL),
(7,'feasible','adj','possible and practical to do','a feasible option','Is it feasible to finish by Friday?',NULL,NULL),
(7,'inevitable','adj','certain to happen; unavoidable','inevitable change','Change is inevitable in any company.',NULL,NULL),
(7,'integrity','n','the quality of being honest and fair','personal integrity','She is a woman of great integrity.',NULL,NULL),
(7,'notion','n','an idea or belief','the notion that','I reject the notion that money brings happiness.',NULL,NULL),
(7,'persist','v','to continue despite difficulty','persist in','He persisted in asking questions.',NULL,NULL),
(7,'prominent','adj','important and well known','a prominent lawyer','A prominent lawyer took the case.','prominent features','The tower is the most prominent feature of the town.'),
(7,'scrutiny','n','careful and detailed examination','under scrutiny','The new law is under close scrutiny.',NULL,NULL),
(7,'subtle','adj','not obvious; hard to notice','a subtle difference','There is a subtle difference between the two colors.',NULL,NULL),
(7,'undermine','v','to make something weaker gradually','undermine confidence','The scandal undermined public confidence.',NULL,NULL),
(7,'vulnerable','adj','easily hurt or harmed','vulnerable to','Young children are vulnerable to infection.',NULL,NULL);

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(8,'abundant','adj','existing in large amounts','abundant rainfall','The region has abundant rainfall.',NULL,NULL),
(8,'advocate','v','to publicly support an idea or plan','advocate reform','They advocate reform of the tax system.',NULL,NULL),
(8,'alleviate','v','to make pain or a problem less severe','alleviate pain','This medicine will alleviate the pain.',NULL,NULL),
(8,'candid','adj','honest and direct','a candid interview','He gave a candid interview about his past.',NULL,NULL),
(8,'coincide','v','to happen at the same time','coincide with','My visit coincided with the festival.',NULL,NULL),
(8,'comprehensive','adj','including everything that is needed','a comprehensive guide','This is a comprehensive guide to the city.',NULL,NULL),
(8,'conspicuous','adj','very easy to notice','feel conspicuous','He felt conspicuous in his bright suit.',NULL,NULL),
(8,'deteriorate','v','to become worse over time','health deteriorates','Her health deteriorated during the winter.',NULL,NULL),
(8,'diligent','adj','working hard and with care','a diligent student','She is a diligent student.',NULL,NULL),
(8,'discrepancy','n','a difference between things that should match','a discrepancy between','There is a discrepancy between the two reports.',NULL,NULL),
(8,'eloquent','adj','speaking or writing well and persuasively','an eloquent speech','He gave an eloquent speech.',NULL,NULL),
(8,'endorse','v','to publicly approve or support','endorse a candidate','The newspaper endorsed the candidate.',NULL,NULL),
(8,'fluctuate','v','to change often in level or amount','prices fluctuate','Oil prices fluctuate from week to week.',NULL,NULL),
(8,'hinder','v','to make progress slow or difficult','hinder progress','Bad weather hindered the rescue.',NULL,NULL),
(8,'impartial','adj','not supporting any side; fair','an impartial judge','A judge must remain impartial.',NULL,NULL),
(8,'incentive','n','something that encourages a person to act','a tax incentive','The tax incentive helped small businesses.',NULL,NULL),
(8,'meticulous','adj','very careful about small details','meticulous records','She keeps meticulous records.',NULL,NULL),
(8,'novice','n','a person who is new to an activity','a complete novice','I am a complete novice at golf.',NULL,NULL),
(8,'plausible','adj','seeming likely to be true','a plausible explanation','That is a plausible explanation.',NULL,NULL),
(8,'redundant','adj','no longer needed or useful','made redundant','Two hundred workers were made redundant.','redundant words','Cut the redundant words from your essay.');

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(9,'aesthetic','adj','relating to beauty and art','aesthetic value','The building has great aesthetic value.',NULL,NULL),
(9,'ameliorate','v','to make a bad situation better','ameliorate conditions','The reforms ameliorated working conditions.',NULL,NULL),
(9,'austere','adj','plain, strict and without comfort','an austere room','The monk lived in an austere room.',NULL,NULL),
(9,'benevolent','adj','kind and wishing to help others','a benevolent ruler','The king was a benevolent ruler.',NULL,NULL),
(9,'cajole','v','to persuade someone with gentle flattery','cajole into','She cajoled him into joining the team.',NULL,NULL),
(9,'complacent','adj','too satisfied to see a danger','grow complacent','After years of success, the team grew complacent.',NULL,NULL),
(9,'cumbersome','adj','large, heavy and hard to use','cumbersome equipment','The old equipment was cumbersome.',NULL,NULL),
(9,'deference','n','polite respect for someone','out of deference','He stayed silent out of deference to his father.',NULL,NULL),
(9,'disparage','v','to speak about someone as unimportant','disparage a rival','He never disparages his rivals.',NULL,NULL),
(9,'ephemeral','adj','lasting for a very short time','ephemeral fame','Internet fame is often ephemeral.',NULL,NULL),
(9,'exacerbate','v','to make a problem worse','exacerbate tensions','The new tax exacerbated tensions.',NULL,NULL),
(9,'frugal','adj','careful not to spend much money','a frugal life','They lead a frugal life in the country.',NULL,NULL),
(9,'gregarious','adj','enjoying the company of other people','a gregarious person','He is a gregarious person who loves parties.',NULL,NULL),
(9,'impetuous','adj','acting quickly without thinking','an impetuous decision','It was an impetuous decision to quit.',NULL,NULL),
(9,'innocuous','adj','harmless and not likely to offend','an innocuous remark','It was an innocuous remark, but she was upset.',NULL,NULL),
(9,'lethargic','adj','having little energy; very tired','feel lethargic','The heat made everyone feel lethargic.',NULL,NULL),
(9,'mitigate','v','to reduce how harmful something is','mitigate the risk','Good planning can mitigate the risk.',NULL,NULL),
(9,'ostensibly','adv','apparently, but perhaps not really','ostensibly to','He called, ostensibly to apologize.',NULL,NULL),
(9,'pragmatic','adj','dealing with problems in a practical way','a pragmatic approach','We need a pragmatic approach to the problem.',NULL,NULL),
(9,'tenacious','adj','not giving up easily','a tenacious fighter','She is a tenacious fighter for justice.','a tenacious grip','The child kept a tenacious grip on the rope.');

INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(10,'acrimonious','adj','angry and bitter','an acrimonious divorce','They went through an acrimonious divorce.',NULL,NULL),
(10,'admonish','v','to warn or scold someone firmly','admonish for','The teacher admonished him for being late.',NULL,NULL),
(10,'alacrity','n','quick and eager readiness','with alacrity','She accepted the offer with alacrity.',NULL,NULL),
(10,'anomaly','n','something different from what is normal','a statistical anomaly','The result was a statistical anomaly.',NULL,NULL),
(10,'assiduous','adj','showing great care and hard work','assiduous research','Years of assiduous research paid off.',NULL,NULL),
(10,'capricious','adj','changing mood or mind suddenly','capricious weather','The weather in the mountains is capricious.',NULL,NULL),
(10,'circumspect','adj','careful to consider all risks','circumspect about','Be circumspect about what you post online.',NULL,NULL),
(10,'conundrum','n','a confusing and difficult problem','a moral conundrum','The doctors faced a moral conundrum.',NULL,NULL),
(10,'disseminate','v','to spread information widely','disseminate information','The agency disseminates health information.',NULL,NULL),
(10,'enigmatic','adj','mysterious and hard to understand','an enigmatic smile','She gave an enigmatic smile.',NULL,NULL),
(10,'equivocate','v','to speak vaguely to avoid the truth','equivocate about','The minister equivocated about the budget.',NULL,NULL),
(10,'fastidious','adj','very concerned about detail and cleanliness','fastidious about','He is fastidious about his appearance.',NULL,NULL),
(10,'harbinger','n','a sign that something is coming','a harbinger of','The first robin is a harbinger of spring.',NULL,NULL),
(10,'idiosyncrasy','n','an unusual habit or way of behaving','a personal idiosyncrasy','Wearing odd socks is his idiosyncrasy.',NULL,NULL),
(10,'inscrutable','adj','impossible to understand or read','an inscrutable face','His face was inscrutable.',NULL,NULL),
(10,'laconic','adj','using very few words','a laconic reply','He gave a laconic reply: yes.',NULL,NULL),
(10,'obfuscate','v','to make something unclear on purpose','obfuscate the truth','The report obfuscates the truth.',NULL,NULL),
(10,'paradigm','n','a typical model or pattern of something','a paradigm shift','The internet caused a paradigm shift in media.',NULL,NULL),
(10,'perfunctory','adj','done quickly, without care or interest','a perfunctory glance','She gave the letter a perfunctory glance.',NULL,NULL),
(10,'ubiquitous','adj','seeming to be everywhere','ubiquitous smartphones','Smartphones are now ubiquitous.','a ubiquitous sight','Coffee shops are a ubiquitous sight in the city.');

-- 'ferment' is the two-part word: its noun and verb rows share rank 220.
INSERT INTO w (section, wordText, part, meaning, usage1, example1, usage2, example2) VALUES
(11,'abstruse','adj','very difficult to understand','an abstruse theory','The lecture covered an abstruse theory.',NULL,NULL),
(11,'anachronism','n','something placed in the wrong historical time','a historical anachronism','A wristwatch in a film about ancient Rome is an anachronism.',NULL,NULL),
(11,'apocryphal','adj','widely told but probably not true','an apocryphal story','The story about the king is probably apocryphal.',NULL,NULL),
(11,'cacophony','n','a loud, unpleasant mix of sounds','a cacophony of','The street was a cacophony of car horns.',NULL,NULL),
(11,'castigate','v','to criticize someone severely','castigate for','The coach castigated the players for their lack of effort.',NULL,NULL),
(11,'equanimity','n','calmness in a difficult situation','with equanimity','She accepted the bad news with equanimity.',NULL,NULL),
(11,'exculpate','v','to show that someone is not guilty','exculpate the accused','The new evidence exculpated the accused.',NULL,NULL),
(11,'grandiloquent','adj','using long words to sound important','a grandiloquent speech','The mayor gave a grandiloquent speech.',NULL,NULL),
(11,'impecunious','adj','having very little money','an impecunious student','As an impecunious student, he lived on bread and soup.',NULL,NULL),
(11,'inveigle','v','to trick someone into doing something','inveigle into','He inveigled her into lending him money.',NULL,NULL),
(11,'lugubrious','adj','sad and gloomy','a lugubrious expression','He wore a lugubrious expression all day.',NULL,NULL),
(11,'magnanimous','adj','generous and forgiving, especially to a rival','magnanimous in victory','The champion was magnanimous in victory.',NULL,NULL),
(11,'obsequious','adj','too eager to please or obey','an obsequious waiter','The obsequious waiter bowed again and again.',NULL,NULL),
(11,'obstreperous','adj','noisy and hard to control','obstreperous children','The obstreperous children ran around the room.',NULL,NULL),
(11,'pusillanimous','adj','lacking courage; cowardly','a pusillanimous leader','A pusillanimous leader avoids hard choices.',NULL,NULL),
(11,'recalcitrant','adj','refusing to obey rules or authority','a recalcitrant pupil','The recalcitrant pupil refused to sit down.',NULL,NULL),
(11,'sycophant','n','a person who flatters powerful people','surrounded by sycophants','The president was surrounded by sycophants.',NULL,NULL),
(11,'truculent','adj','quick to argue or fight','a truculent mood','He was in a truculent mood after the loss.',NULL,NULL),
(11,'vicissitude','n','an unwelcome change in circumstances','the vicissitudes of life','She survived all the vicissitudes of life.',NULL,NULL),
(11,'ferment','n','a state of unrest or excitement','political ferment','The country was in a state of political ferment.',NULL,NULL),
(11,'ferment','v','to change chemically through yeast or bacteria','ferment grapes','The grapes ferment in large wooden barrels.','ferment slowly','The dough ferments slowly in a cool room.');

-- rank counts distinct words up to the row, so repeated rows of one word share its rank;
-- headRank is the first rank of the section, since every word is at level 1.
INSERT INTO tblVocabulary (wordText, rank, part, section, level, headRank, hiddenRank, audioPath,
                           meaning, usage1, example1, usage2, example2)
SELECT wordText,
       (SELECT COUNT(DISTINCT x.wordText) FROM w x WHERE x.seq <= w.seq),
       part, section, 1,
       (SELECT COUNT(DISTINCT x.wordText) FROM w x WHERE x.section < w.section) + 1,
       seq,
       printf('/audio/book%02d/', section),
       meaning, usage1, example1, usage2, example2
FROM w ORDER BY seq;

-- A few localized words (WordDetails.getLocaleColumn); all other locale cells stay NULL.
CREATE TEMP TABLE tr (word TEXT PRIMARY KEY, fr TEXT, es TEXT, de TEXT);
INSERT INTO tr VALUES
('house','maison','casa','Haus'),
('water','eau','agua','Wasser'),
('friend','ami','amigo','Freund'),
('family','famille','familia','Familie'),
('book','livre','libro','Buch'),
('school','école','escuela','Schule'),
('door','porte','puerta','Tür'),
('money','argent','dinero','Geld'),
('city','ville','ciudad','Stadt'),
('weather','temps','tiempo','Wetter');
UPDATE tblVocabulary SET
    wordFR = (SELECT fr FROM tr WHERE tr.word = tblVocabulary.wordText),
    wordES = (SELECT es FROM tr WHERE tr.word = tblVocabulary.wordText),
    wordDE = (SELECT de FROM tr WHERE tr.word = tblVocabulary.wordText)
WHERE wordText IN (SELECT word FROM tr);

-- The four audio files of every word, per book, in word order (one set per word text).
INSERT INTO tblFileName (Book, Path, FileName)
SELECT 'Book ' || v.section, v.audioPath || v.wordText, s.suffix
FROM tblVocabulary v
CROSS JOIN (SELECT 1 AS k, '01.mp3' AS suffix UNION ALL SELECT 2, '02.mp3'
            UNION ALL SELECT 3, '.mp3' UNION ALL SELECT 4, '-pause.mp3') s
WHERE v.hiddenRank = (SELECT MIN(x.hiddenRank) FROM tblVocabulary x WHERE x.wordText = v.wordText)
ORDER BY v.hiddenRank, s.k;

CREATE INDEX idxVocabularyWord ON tblVocabulary (wordText);
CREATE INDEX idxVocabularySection ON tblVocabulary (section, hiddenRank);
CREATE INDEX idxFileNameBook ON tblFileName (Book);

COMMIT;
