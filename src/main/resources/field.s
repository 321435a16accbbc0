# Map script of the field (map 2), run by the village exit. Loading a game saved here runs it again.
map 2
area 南边野外
npc 7 48 330 3 1 - fight.s
player 164 64 1
travel 1
