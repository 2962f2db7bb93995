#!/usr/bin/env python3
"""Writes the data files of the menu flow: the texts, the soft-key command table and the flow.

    python3 data/menus.py

Output (src/main/resources, bundle format of data/bundle.py):
  l0_0   English texts   (GameView.getResourceText; entry 0 is the alphabet)
  l1_0   French texts
  r53    entry 10 (id 3473418): soft-key command table (DCMonsters.loadKeyLabels)
  r1     entry 0  (id 65536):   menu flow (LevelController.loadLevel / buildSprite)

This file is the readable source of those bytes: edit the tables below and run it again.

How the flow works (LevelController + DemoMenuScreen)
-----------------------------------------------------
Entries 0..28 are items (menus built from the data below), 29..47 groups (full-screen states
that DemoMenuScreen draws and runs itself; a group's update answer -2 runs the group's
first action) and 48..70 pairs (a pair is never shown: DemoMenuScreen.isCommandEnabled(pair)
picks its first action when true, its second when false).  An action is a number 0..70; the
action map sends it to an entry (or nowhere, -1), and every action, mapped or not, also reaches
DemoMenuScreen.onMenuAction(current entry, action), which does the action's side effect (sound
on, start a game mode, clear the saved game, ...).  Back (-3) returns to the entry on top of the
history; every entry that DemoMenuScreen.isNavigable answers true for is pushed on the history
when it is left.

An entry's type selects what is loaded before it shows (DemoMenuScreen.getLoadStepCount /
loadStep / releaseState); entries of the same type share the loaded resources, and a change of
type releases the old type (a type-2 game is freed when a type-0 menu is entered):
  0  menus (2 steps)                 2  splash + game (6 steps)      3  promo and high scores
  4  help animation and text page    6  preloader (26 steps, its step 1 saves the game): the
  7  unused entries (no steps;          start-up questions and the menus that follow a game
     never entered)                     (so that the progress is saved on the way out)
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from bundle import write_bundle, u8, s8, s16, s32  # noqa: E402

# ----------------------------------------------------------------------------------------------
# 1. Texts
# ----------------------------------------------------------------------------------------------
# id: (English, French).  A line break inside a text is the two characters backslash and n
# ("\\n" here), as PromoScreen and HighscoreMenu write it.  %U, %0U, %1U are replaced by
# GameView.formatMessage.  Ids that nobody asks for are written as empty texts.
TEXTS = {
    # language list (GameView.readLanguages): 1 label in the language menu, 2 language name
    # (compared with packaged string 7), 4 the word shown on the soft key while the language is
    # highlighted; 4 is also the label of soft-key command 0 ("Select").
    1: ("English", "Fran\u00e7ais"),
    2: ("English", "Fran\u00e7ais"),
    4: ("Select", "Choisir"),
    # menu entries and titles
    5: ("Play", "Jouer"),
    6: ("Continue", "Continuer"),
    7: ("Select level", "Choisir le niveau"),
    8: ("Options", "Options"),
    9: ("High scores", "Meilleurs scores"),
    10: ("Help", "Aide"),
    11: ("About", "\u00c0 propos"),
    12: ("Exit", "Quitter"),
    13: ("Story", "Histoire"),
    14: ("Challenge", "D\u00e9fi"),
    15: ("Endless", "Sans fin"),
    16: ("Sound", "Son"),
    17: ("Vibration", "Vibreur"),
    18: ("Language", "Langue"),
    19: ("Reset progress", "Effacer la progression"),
    20: ("On", "Oui"),
    21: ("Off", "Non"),
    # about page: "v. 1.0.36" is replaced by MIDlet-Version (DemoMenuScreen.getMenuText)
    22: ("Monster Tower\\nVersion v. 1.0.36\\nDefend the roof of your tower against the monsters of "
         "the city.",
         "Monster Tower\\nVersion v. 1.0.36\\nD\u00e9fends le toit de ta tour contre les monstres de "
         "la ville."),
    # exit question in the trial (DemoMenuScreen.getMenuText: item 3, entry 0, special mode)
    23: ("Quit the trial? The full game has every world.",
         "Quitter l'essai ? Le jeu complet a tous les mondes."),
    24: ("Cheats on!", "Triche activ\u00e9e !"),
    25: ("Yes", "Oui"),
    26: ("No", "Non"),
    27: ("Do you really want to quit?", "Veux-tu vraiment quitter ?"),
    28: ("Enable sound?", "Activer le son ?"),
    29: ("Main menu", "Menu principal"),
    30: ("Resume", "Reprendre"),
    31: ("Restart", "Recommencer"),
    32: ("Paused", "Pause"),
    33: ("Game over", "Partie termin\u00e9e"),
    34: ("Retry", "Rejouer"),
    35: ("Your rank", "Ton classement"),
    36: ("Level complete", "Niveau termin\u00e9"),
    37: ("World complete!", "Monde termin\u00e9 !"),
    38: ("Next world", "Monde suivant"),
    39: ("Congratulations!", "F\u00e9licitations !"),
    40: ("Every monster has been thrown off the towers of the city. Try the endless mode!",
         "Tous les monstres ont \u00e9t\u00e9 chass\u00e9s des tours de la ville. Essaie le "
         "mode sans fin !"),
    41: ("How to play", "Comment jouer"),
    42: ("Hints", "Astuces"),
    44: ("Erase all progress and scores?", "Effacer toute la progression et les scores ?"),
    45: ("Choose a mode", "Choisis un mode"),
    # high scores title (HighscoreMenu, and main menu entry 3 through getMenuText)
    46: ("High scores", "Meilleurs scores"),
    # promo (PromoScreen): 47 appended to the promo text when there is a link, 50 the main menu
    # label of the promo entry, 51 the game box text with a link
    47: ("Press Visit to get it.", "Appuie sur Visiter pour l'obtenir."),
    50: ("Get the full game", "Jeu complet"),
    51: ("Monster Tower: all the worlds, no limits.",
         "Monster Tower : tous les mondes, sans limites."),
    53: ("Monster Tower", "Monster Tower"),
    # soft-key labels (command table)
    54: ("OK", "OK"),
    55: ("Back", "Retour"),
    56: ("Pause", "Pause"),
    # help body: the text page (group 30), wrapped by DefaultMenu.wrapText
    57: ("Monsters climb the walls of your tower. You walk along the roof by yourself; throw "
         "with 5 or a tap on the game to knock them down before they reach the top. Every hit "
         "scores. When a monster reaches the roof, you lose a life. Hold out until the time runs "
         "out to clear the stage.",
         "Les monstres grimpent sur les murs de ta tour. Tu marches seul sur le toit ; "
         "lance avec 5 ou en touchant le jeu pour les faire tomber avant qu'ils arrivent en "
         "haut. Chaque coup rapporte des points. Quand un monstre arrive en haut, tu perds une vie. Tiens "
         "jusqu'\u00e0 la fin du temps pour finir l'\u00e9tape."),
    # hint under the loading bar (after the player chose Play once)
    58: ("Hit the fastest climbers first!", "Vise d'abord les grimpeurs les plus rapides !"),
    59: ("Skip", "Passer"),
    60: ("Music", "Musique"),
    61: ("Controls", "Commandes"),
    # high-score entry table (DemoMenuScreen state 21): 62 the player's row, 63 the title (and
    # the label of the high-score table, DCMonsters.getHighscoreTables)
    62: ("You", "Toi"),
    63: ("Best floors", "Meilleurs \u00e9tages"),
    64: ("Submit score", "Envoyer le score"),
    65: ("Share", "Partager"),
    # hints page; GameView appends the floor hint to text 69
    69: ("Monsters with a helmet need two hits. Throw early: a shot takes time to fall.",
         "Les monstres casqu\u00e9s demandent deux coups. Lance t\u00f4t : un tir met du temps \u00e0 "
         "tomber."),
    # level select entries
    70: ("Level 1", "Niveau 1"),
    71: ("Level 2", "Niveau 2"),
    72: ("Level 3", "Niveau 3"),
    73: ("Level 4", "Niveau 4"),
    74: ("Level 5", "Niveau 5"),
    75: ("Level 6", "Niveau 6"),
    # game screen (GameScreen.loadPhase labels)
    96: ("Results", "R\u00e9sultats"),
    97: ("Best:", "Record :"),
    98: ("Get ready!", "Pr\u00eat ?"),
    99: ("Stage %0U/%1U", "\u00c9tape %0U/%1U"),
    100: ("Time up!", "Temps \u00e9coul\u00e9 !"),
    101: ("Game over", "Partie termin\u00e9e"),
    # splash before a game (SplashScreen)
    102: ("Here they come!", "Les voil\u00e0 !"),
    # bonus pop-ups (ObjectPool)
    103: ("Good!", "Bien !"),
    104: ("Great!", "Super !"),
    105: ("Awesome!", "G\u00e9nial !"),
    # floors reached (GameScreen endless result, high-score rows)
    106: ("%U floors", "%U \u00e9tages"),
    # HUD (HudPanel)
    108: ("Lives", "Vies"),
    109: ("Floor", "\u00c9tage"),
    # names of the preset rows of the high-score entry table (EnemyData.labelIds)
    110: ("Gorgo", "Gorgo"),
    111: ("Blob", "Blob"),
    112: ("Fang", "Croc"),
    113: ("Slimy", "Gluant"),
    114: ("Tiny", "Minus"),
    115: ("Hairy", "Poilu"),
    116: ("Grumpy", "Grincheux"),
    117: ("Spike", "Pic"),
    118: ("Moe", "Momo"),
    119: ("Zed", "Z\u00e9d"),
    # promo screen (PromoScreen)
    131: ("This is a trial version.", "Ceci est une version d'essai."),
    132: ("Plays left: %U", "Parties restantes : %U"),
    133: ("The trial is over.", "L'essai est termin\u00e9."),
    134: ("Liked it? Get the full game!", "Tu as aim\u00e9 ? Obtiens le jeu complet !"),
    135: ("Visit", "Visiter"),
    136: ("Ask your operator for the full game.", "Demande le jeu complet \u00e0 ton op\u00e9rateur."),
    137: ("Monster Tower", "Monster Tower"),
}

LANGUAGES = ["l0", "l1"]  # index into the (English, French) pairs

# ----------------------------------------------------------------------------------------------
# 2. Soft-key commands (bundle r53, entry 10)
# ----------------------------------------------------------------------------------------------
# GameView.putLanguageEntry(command, text id, priority).  Priority 0 or 1 prefers the left soft
# key, anything else the right one; within a side the lower priority wins the left and the
# higher the right.  Priority 2 is "back": a command that a menu sends and no shift pair of that
# menu takes leads to action -3.  Every command that anything binds must be here, because
# GameView.setKeyBinding and LevelController read its priority.
COMMANDS = [
    # code, label, priority, bound by
    (0, 4, 0),    # Select: left key of every menu; its label is text 4, which DemoMenuScreen
                  # (state 8) replaces with the highlighted language's word (setStringValue)
    (1, 54, 0),   # OK: GameScreen result boxes (types 3, 8), PromoScreen info box, cheat popup,
                  # high-score entry table (state 21 when not coming from item 14)
    (5, 55, 2),   # Back: every sub-menu's right key (unmatched -> action -3), HighscoreMenu,
                  # PromoScreen game box, state 21 coming from item 14
    (6, 12, 3),   # Exit: PromoScreen (ends the app), main menu right key (-> exit question),
                  # the start-up questions' right key (-> exit)
    (9, 56, 3),   # Pause: in game (GameScreen tick returns 1 -> action 10 -> in-game menu)
    (14, 59, 1),  # Skip: splash, first stage box of a story level, challenge (ends it);
                  # priority 1: left when alone, right next to 15 (priority 0)
    (15, 6, 0),   # Continue: GameScreen menu types 9 and 10 (with 14)
    (24, 135, 0), # Visit: PromoScreen link (PromoScreen registers it again itself)
]
SELECT, OK, BACK, EXIT = 0, 1, 5, 6

# ----------------------------------------------------------------------------------------------
# 3. The flow (bundle r1, entry 0)
# ----------------------------------------------------------------------------------------------
# Plain-English table of the flow (T/F: the pair's condition is true/false; "Back" is the
# right soft key, command 5, which goes back in the history unless the menu pairs it with an
# action; "recorded" = pushed on the history when left):
#
# entry type  what                               actions (-> entry)
# ----- ----  ---------------------------------  ----------------------------------------------
# start       pair 48
#   48  pair  language not known yet?            T 1 -> 8 language menu, F 8 -> 7 sound question
#    8  6     first language menu (not recorded) entries: 50 -> 7 (language applied); Exit 6 -> 40
#    7  6     "Enable sound?" (not recorded)     Yes 48 / No 49 -> pair 49; Exit 6 -> 40
#   49  pair  promo enabled?                     T 61 -> 33 info box, F 0 -> 0 main menu
#   33  3     promo info box                     OK -> 0 main menu
#    0  0     main menu                          0 promo 62 -> 35 | 1 Continue 22 (hidden) |
#                                                2 Play 2 -> 2 | 3 High scores 51 -> 36 |
#                                                4 Select level 63 (hidden) | 5 Options 9 -> 4 |
#                                                6 Challenge 6, 7 Endless 7 (hidden) |
#                                                8 Help 21 -> 5 | 9 About 58 (hidden) |
#                                                10 Exit 41 -> 3 | 11 Reset 60 (hidden) |
#                                                12-14 purchase 52-54 (demo, added by code);
#                                                right key Exit 6 -> 41 -> 3
#    2  0     mode menu                          Story 5, Challenge 6, Endless 7 -> pair 50
#   50  pair  always                             22 -> 47 splash
#   47  2     splash                             done/Skip -> 14 -> 43
#   43  2     game                               10 -> 25 pause, 11 -> 21, 12 -> pair 70
#   25  2     in-game menu                       Resume 13 -> 43, Restart 22 -> 47, sound 15,
#                                                vibration 16, Main menu 20 -> 0; Back 5 -> 13
#   70  pair  next level queued?                 T 14 -> 43 (saves), F 23 -> pair 62
#   62  pair  endless over?                      T 24 -> 14, F 25 -> pair 61
#   61  pair  challenge over?                    T 38 -> 0, F 26 -> pair 64
#   64  pair  lives lost?                        T 24 -> 14, F 27 -> pair 63
#   63  pair  story finished?                    T 28 -> 13, F 29 -> pair 69
#   69  pair  replayed an earlier level?         T 30 -> 19, F 64 -> 20
#   14  6     game over                          Retry 22 -> 47, Your rank 11 -> 21,
#                                                Main menu 39 -> 0; Back 5 -> 39 -> 0
#   21  6     high-score entry table             OK 1 -> 39 -> 0; Back 5 -> back (to 14)
#   13  6     congratulations                    Main menu 39 -> 0; Back -> 0
#   19  6     level complete                     Continue 22 -> 47, Main menu 39 -> 0
#   20  6     world complete                     Next world 22 -> 47, Main menu 39 -> 0
#   35  3     promo game box                     Back -> back (main), Exit/Visit end the app
#   36  3     high-score table                   Back -> 0 -> 0 main menu
#    4  0     options                            Sound 42, Vibration 44 (toggles), Language
#                                                59 -> 9, Reset progress 60 -> 23; Back
#    9  0     language menu                      46 -> 4; Back
#   23  0     reset question                     No 9 -> 4, Yes 18 (clear) -> 4; Back
#    5  0     help menu                          How to play 55 -> 29, Hints 57 -> 6,
#                                                About 58 -> 10; Back
#   29  4     help animation (not recorded)      done/fire -> 56 -> 30
#   30  4     text page, text 57 (not recorded)  done/fire -> 21 -> 5 help menu
#    6  0     hints page (text 69)               Back
#   10  0     about page (text 22)               Back
#    3  0     exit question                      No 0 -> 0, Yes 40 -> 40 exit; Back
#   15  0     level select (hidden)              31-36 -> pair 58: T 3 -> 47, F 63 -> 15
#   40  0     exit                               the MIDlet ends
# demo end    action 19 -> 0 main menu

NONE = 255  # "no action" / "no shift pair" byte

# Action map: action -> entry it leads to (None = stays).  The comment names what
# DemoMenuScreen.onMenuAction does for the action (side effect) and where it is used.
ACTIONS = {
    0: (0, "to main menu: start promo box end, exit question No, unused pairs"),
    1: (8, "start: no language yet -> language menu"),
    2: (2, "main Play -> mode menu (sets showingHint: the loading hint shows from now on)"),
    3: (47, "level select: play the chosen level (no side effect)"),
    4: (None, "never used: LevelController turns action 4 into 7"),
    5: (50, "Story: world/level = unlocked ones, mode 0 -> pair 50 -> action 22"),
    6: (50, "Challenge: world 7, outcome 2 -> pair 50 -> action 22"),
    7: (50, "Endless: world 6, outcome 1 -> pair 50 -> action 22"),
    8: (7, "start: language known -> sound question"),
    9: (4, "reset question No -> back to options"),
    10: (25, "game: pause key (GameScreen tick 1) -> in-game menu"),
    11: (21, "game: score qualifies; game-over Your rank -> high-score entry table"),
    12: (70, "game finished -> pair chain 70, 62, 61, 64, 63, 69"),
    13: (43, "in-game Resume / Back: gameView.restart, demo pause time"),
    14: (43, "splash done; next level follows (pair 70) -> game"),
    15: (None, "in-game sound option (reads option of entry 2)"),
    16: (None, "in-game vibration option (reads option of entry 4)"),
    17: (None, "vibration option, unused"),
    18: (4, "reset question Yes: clearSavedGame -> options"),
    19: (0, "end of the demo (LevelController) -> main menu"),
    20: (0, "in-game Main menu: resetToMenu -> main menu"),
    21: (5, "text page done -> help menu"),
    22: (47, "start the chosen mode (hasSavedGame, outcome = mode) -> splash"),
    23: (62, "chain: not next level -> pair 62"),
    24: (14, "chain: lives lost / endless over -> game-over menu"),
    25: (61, "chain: not endless -> pair 61"),
    26: (64, "chain: not challenge -> pair 64"),
    27: (63, "chain: lives left -> pair 63"),
    28: (13, "chain: story finished -> congratulations"),
    29: (69, "chain: story not finished -> pair 69"),
    30: (19, "chain: replayed an earlier level -> level complete menu"),
    31: (58, "level select Level 1: currentLevel = selected -> pair 58"),
    32: (58, "level select Level 2"),
    33: (58, "level select Level 3"),
    34: (58, "level select Level 4"),
    35: (58, "level select Level 5"),
    36: (58, "level select Level 6"),
    37: (0, "resetToMenu -> main menu, unused"),
    38: (0, "always main menu (LevelController forces 0)"),
    39: (0, "always main menu (LevelController forces 0): menus after a game"),
    40: (40, "exit question Yes -> exit"),
    41: (3, "main Exit key -> exit question"),
    42: (None, "options sound option (reads option of entry 0)"),
    43: (None, "vibration option of the in-game menu, unused"),
    44: (None, "options vibration option (reads option of entry 2)"),
    45: (4, "clearSavedGame -> options, unused"),
    46: (4, "options language menu: change language -> options"),
    47: (4, "clearSavedGame -> options, unused"),
    48: (49, "sound question Yes: sound on -> pair 49"),
    49: (49, "sound question No: sound off -> pair 49"),
    50: (7, "first language menu: apply the language -> sound question"),
    51: (36, "main High scores -> high-score table"),
    52: (None, "demo: enter unlocking code (library screen)"),
    53: (None, "demo: purchase (library screen)"),
    54: (None, "demo: purchase help (library screen)"),
    55: (29, "help How to play -> animation, then text page"),
    56: (30, "animation done -> text page"),
    57: (6, "help Hints -> hints page"),
    58: (10, "help About / main About -> about page"),
    59: (9, "options Language -> language menu"),
    60: (23, "options Reset progress -> reset question"),
    61: (33, "start: promo enabled -> info box"),
    62: (35, "main promo entry -> promo game box"),
    63: (15, "main Select level / locked level -> level select"),
    64: (20, "chain: frontier world finished -> world complete menu"),
}
ACTION_COUNT = 71

# Menus.  A menu: title text, style (DefaultMenu style: 4 a box at its preferred size, centred
# by DemoMenuScreen.layoutMenu; any style but 2, 4, 5, 8 a list filling the screen), the left
# and right soft keys as (command, action or NONE) - a command with NONE
# adds no shift pair, so Select (command 0) chooses the entry (DefaultMenu) and Back goes back
# (priority 2); command -1 leaves the side empty - and its entries:
#   ("item", text, action)                 type 0
#   ("option", text, [option texts], action) type 1 (an on/off toggle; option 0 = Off, 1 = On)
#   ("text", text)                         type 4 (a line of text, no action)
# Entries DemoMenuScreen.isItemVisible hides are marked "hidden" in the comments: they are
# read but not added.
# DefaultMenu.setup(wrap, rows, align) gets (the "screenWidth" byte, the entry count, the
# "screenHeight" byte): wrap 1 lets up/down go round; align 3 centres the texts (bit 1) and the
# rows (bit 2), as DemoMenuScreen's own boxes call setup(1, count, 3).
SETUP_FIRST = 1
SETUP_THIRD = 3
PLAIN, BOXED = 0, 4
TITLE_ALIGN = 1
ON_OFF = [21, 20]

MENUS = {
    0: dict(title=53, style=BOXED, left=(SELECT, NONE), right=(EXIT, 41), entries=[
        ("item", 50, 62),    # 0 promo: label = PromoScreen.getLabel(); shown only with the promo
        ("item", 6, 22),     # 1 Continue (hidden)
        ("item", 5, 2),      # 2 Play -> mode menu
        ("item", 46, 51),    # 3 High scores (label = HighscoreMenu.getTitle())
        ("item", 7, 63),     # 4 Select level (hidden)
        ("item", 8, 9),      # 5 Options
        ("item", 14, 6),     # 6 Challenge (hidden)
        ("item", 15, 7),     # 7 Endless (hidden); LevelController takes entry 8's sprite for
        ("item", 10, 21),    # 8 Help                the three purchase entries 12..14 (demo)
        ("item", 11, 58),    # 9 About (hidden)
        ("item", 12, 41),    # 10 Exit -> exit question
        ("item", 19, 60),    # 11 Reset progress (hidden)
    ]),
    2: dict(title=45, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("item", 6, 22),     # 0 Continue (hidden)
        ("item", 13, 5),     # 1 Story
        ("item", 7, 63),     # 2 Select level (hidden)
        ("item", 14, 6),     # 3 Challenge
        ("item", 46, 51),    # 4 High scores (hidden)
        ("item", 15, 7),     # 5 Endless
    ]),
    3: dict(title=12, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("text", 27),        # 0 question; text 23 instead in the trial (special mode)
        ("item", 26, 0),     # 1 No -> main menu (selected first)
        ("item", 25, 40),    # 2 Yes -> exit
    ]),
    4: dict(title=8, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("option", 16, ON_OFF, 42),  # 0 Sound (toggle 0)
        ("item", 60, NONE),          # 1 Music (hidden)
        ("option", 17, ON_OFF, 44),  # 2 Vibration (toggle 2), shown when MVIBRATE is true
        ("item", 61, NONE),          # 3 Controls (hidden)
        ("item", 18, 59),            # 4 Language, shown with more than one language
        ("item", 19, 60),            # 5 Reset progress -> question
    ]),
    5: dict(title=10, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("item", 41, 55),    # 0 How to play -> 29 -> 30
        ("item", 42, 57),    # 1 Hints -> page
        ("item", 11, 58),    # 2 About -> page
    ]),
    6: dict(title=42, style=BOXED, left=(-1, NONE), right=(BACK, NONE), entries=[
        ("text", 69),        # hint text + the floor hint GameView appends
    ]),
    7: dict(title=28, style=PLAIN, left=(SELECT, NONE), right=(EXIT, 40), entries=[
        ("item", 25, 48),    # 0 Yes: sound on
        ("item", 26, 49),    # 1 No: sound off
    ]),
    # 8 and 9: DemoMenuScreen.setMenuItems fills them from the language table (actions 50 and
    # 46), so they have no entries here.  7 and 8 are plain lists, because DemoMenuScreen gives
    # them its small black font (onMenuInit), which a box's dark selection bar would hide.
    8: dict(title=18, style=PLAIN, left=(SELECT, NONE), right=(EXIT, 40), entries=[]),
    9: dict(title=18, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[]),
    10: dict(title=11, style=BOXED, left=(-1, NONE), right=(BACK, NONE), entries=[
        ("text", 22),        # version text
    ]),
    13: dict(title=39, style=BOXED, left=(SELECT, NONE), right=(BACK, 39), entries=[
        ("text", 40),
        ("item", 29, 39),    # Main menu
    ]),
    14: dict(title=33, style=BOXED, left=(SELECT, NONE), right=(BACK, 39), entries=[
        ("item", 64, NONE),  # 0 Submit score (hidden)
        ("item", 65, NONE),  # 1 Share (hidden)
        ("item", 34, 22),    # 2 Retry
        ("item", 35, 11),    # 3 Your rank -> high-score entry table (binds Back, key 5)
        ("item", 29, 39),    # 4 Main menu
    ]),
    15: dict(title=7, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("item", 70, 31), ("item", 71, 32), ("item", 72, 33),
        ("item", 73, 34), ("item", 74, 35), ("item", 75, 36),
    ]),
    19: dict(title=36, style=BOXED, left=(SELECT, NONE), right=(BACK, 39), entries=[
        ("item", 6, 22),     # Continue (from the unlocked level)
        ("item", 29, 39),    # Main menu
    ]),
    20: dict(title=37, style=BOXED, left=(SELECT, NONE), right=(BACK, 39), entries=[
        ("item", 38, 22),    # Next world
        ("item", 29, 39),    # Main menu
    ]),
    # 21: high-score entry table; onStateChange(21) sets it up again from EnemyData and binds OK
    # (1) or, coming from item 14, Back (5) itself.  OK -> main menu, Back -> back to item 14.
    21: dict(title=63, style=BOXED, left=(OK, 39), right=(BACK, NONE), entries=[
        ("text", 62),
    ]),
    23: dict(title=19, style=BOXED, left=(SELECT, NONE), right=(BACK, NONE), entries=[
        ("text", 44),
        ("item", 26, 9),     # No -> options (selected first)
        ("item", 25, 18),    # Yes: clearSavedGame -> options
    ]),
    # 25: in-game menu (type 2 like the game, so the game stays loaded); Back resumes.
    25: dict(title=32, style=BOXED, left=(SELECT, NONE), right=(BACK, 13), entries=[
        ("item", 30, 13),            # 0 Resume
        ("item", 31, 22),            # 1 Restart (splash, then the same mode again)
        ("option", 16, ON_OFF, 15),  # 2 Sound (toggle 2)
        ("item", 60, NONE),          # 3 Music (hidden)
        ("option", 17, ON_OFF, 16),  # 4 Vibration (toggle 4), shown when MVIBRATE is true
        ("item", 61, NONE),          # 5 Controls (hidden)
        ("item", 29, 20),            # 6 Main menu
    ]),
}

# entry -> type.  Items not in MENUS are unused (type 7, an empty menu).
TYPES = {
    0: 0, 2: 0, 3: 0, 4: 0, 5: 0, 6: 0, 9: 0, 10: 0, 15: 0, 23: 0,
    7: 6, 8: 6, 13: 6, 14: 6, 19: 6, 20: 6, 21: 6,
    25: 2,
    29: 4, 30: 4, 41: 4, 42: 4,
    33: 3, 34: 3, 35: 3, 36: 3, 44: 3, 45: 3, 46: 3,
    40: 0,
    43: 2, 47: 2,
}
UNUSED_TYPE = 7
TYPE_COUNT = 9  # visited[] size: types 0..8 (8 = popup, not used by this flow)

# Groups: entry -> its actions (the first one runs when the group's screen ends with -2).
GROUPS = {
    29: [56],   # help animation -> text page (fire or a tap skips it)
    30: [21],   # text page (text 57), closes by itself or on fire -> help menu
    31: [0],    # unused (nothing ends it)
    32: [0],    # unused
    33: [0],    # promo info box at start-up (OK) -> main menu
    34: [0],    # promo box, unused
    35: [0],    # promo game box from the main menu (Visit / Back); ends with -3 (back)
    36: [0],    # high-score table (Back) -> main menu
    37: [0], 38: [0], 39: [0],  # unused
    40: [0],    # exit: DemoMenuScreen asks the MIDlet to end
    41: [58],   # about animation, unused
    42: [0],    # about animation, unused
    43: [12],   # the game; it answers 10 (pause), 11 (score entry), 12 (game finished) itself
    44: [0], 45: [0],  # promo boxes, unused
    46: [0],    # high-score table, unused
    47: [14],   # splash -> game
}

# Pairs: entry -> (action if isCommandEnabled(entry), action if not).  Both must lead to an
# entry, or LevelController.beginSelection would loop on the pair.
PAIRS = {
    48: (1, 8),     # no language saved/chosen/detected: language menu : sound question
    49: (61, 0),    # promo enabled (PromoScreen): info box : main menu
    50: (22, 22),   # always: start the chosen mode
    51: (0, 0),     # musicOn (HighscoreMenu.updateMode(2), always false): unused
    52: (0, 0),     # false: unused
    53: (0, 0),     # false: unused
    54: (0, 0),     # true: unused
    55: (0, 0), 56: (0, 0), 57: (0, 0),  # false: unused
    58: (3, 63),    # chosen level's entry state is 1: play it : level select again
    59: (0, 0),     # true: unused
    60: (0, 0),     # entry 0's state is 1: unused
    61: (38, 26),   # challenge (outcome 2) over: main menu : pair 64
    62: (24, 25),   # endless (outcome 1) over: game-over menu : pair 61
    63: (28, 29),   # story finished (world 6 reached): congratulations : pair 69
    64: (24, 27),   # lives lost (state 11): game-over menu : pair 63
    65: (0, 0),     # PromoScreen.handleKey(3), always false: unused
    66: (0, 0),     # PromoScreen.handleKey(5), always false: unused
    67: (0, 0),     # true: unused
    68: (0, 0),     # false (clears GameScreen.soundOn): unused
    69: (30, 64),   # level before the unlocked one: level complete : world complete
    70: (14, 23),   # next level already queued (GameScreen.exitRequested): game : pair 62
}

START = 48
ITEM_COUNT, GROUP_COUNT, PAIR_COUNT = 29, 19, 23


# ----------------------------------------------------------------------------------------------
# Encoding
# ----------------------------------------------------------------------------------------------
def java_utf(text):
    """DataOutputStream.writeUTF: 2-byte length, then modified UTF-8."""
    out = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            out += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return s16(len(out)) + bytes(out)


def text_bundle(lang):
    texts = {i: pair[lang] for i, pair in TEXTS.items()}
    alphabet = sorted(set("".join(texts.values())))
    assert len(alphabet) <= 256, "more than 256 characters in language %d" % lang
    index = {ch: i for i, ch in enumerate(alphabet)}
    entries = [u8(0) + u8(0) + java_utf("".join(alphabet))]
    for i in range(1, max(texts) + 1):
        entries.append(bytes(index[ch] for ch in texts.get(i, "")))
    return entries


def command_table():
    body = b"".join(u8(code) + s32(text) + u8(0) + s32(-1) + u8(prio) for code, text, prio in COMMANDS)
    return [b""] * 10 + [s32(len(body)) + body]


NO_IMAGE = s32(-1) + u8(0)


def menu_bytes(menu):
    entries = menu["entries"]
    out = u8(len(entries)) + u8(SETUP_FIRST) + u8(SETUP_THIRD) + u8(menu["style"])
    out += s32(menu["title"]) + NO_IMAGE + u8(TITLE_ALIGN)
    for command, action in (menu["left"], menu["right"]):
        out += s8(command) + u8(action)
    for e in entries:
        if e[0] == "item":
            out += u8(0) + s32(e[1]) + NO_IMAGE * 3 + u8(e[2])
        elif e[0] == "option":
            _, text, options, action = e
            out += u8(1) + s32(text) + NO_IMAGE * 4 + u8(len(options))
            out += b"".join(s32(t) for t in options) + NO_IMAGE * len(options) + u8(action)
        elif e[0] == "text":
            out += u8(4) + s32(e[1]) + NO_IMAGE
        else:
            raise ValueError(e)
    return out


EMPTY_MENU = dict(title=-1, style=BOXED, left=(-1, NONE), right=(-1, NONE), entries=[])


def flow():
    count = ITEM_COUNT + GROUP_COUNT + PAIR_COUNT
    bodies = []
    types = []
    for i in range(count):
        if i < ITEM_COUNT:
            bodies.append(menu_bytes(MENUS.get(i, EMPTY_MENU)))
            types.append(TYPES.get(i, UNUSED_TYPE))
        elif i < ITEM_COUNT + GROUP_COUNT:
            acts = GROUPS[i]
            bodies.append(u8(len(acts)) + b"".join(u8(a) for a in acts))
            types.append(TYPES.get(i, UNUSED_TYPE))
        else:
            t, f = PAIRS[i]
            bodies.append(u8(t) + u8(f))
            types.append(-1)  # pairs load nothing (LevelController skips type -1)
    header_len = 2 + 2 * ACTION_COUNT + 4 + count + 2 * count + 1
    offsets, pos = [], header_len
    for b in bodies:
        offsets.append(pos)
        pos += len(b)
    out = u8(ACTION_COUNT) + u8(0)
    for a in range(ACTION_COUNT):
        target = ACTIONS.get(a, (None, ""))[0]
        out += s16(-1 if target is None else target)
    out += u8(TYPE_COUNT) + u8(ITEM_COUNT) + u8(GROUP_COUNT) + u8(PAIR_COUNT)
    out += b"".join(s8(t) for t in types)
    out += b"".join(s16(o) for o in offsets)
    out += u8(START)
    assert len(out) == header_len
    out += b"".join(bodies)
    assert len(out) < 32768
    return [out]


def main():
    for lang, name in enumerate(LANGUAGES):
        write_bundle(name + "_0", text_bundle(lang))
    write_bundle("r53", command_table())
    write_bundle("r1", flow())


if __name__ == "__main__":
    main()
