# Map script of the village (map 1). Loading a game saved here runs it again: the player keeps the
# saved place then. Value entry: 0 = arriving at the start, 1 = coming back from the field.
map 1
area 宁静村
npc 4 96 128 1 0 elder.s -
npc 5 256 96 1 0 merchant.s -
npc 6 64 260 1 6 villager.s -
if entry 1 fromfield
player 164 200 1
if welcomed 0 welcome
end
label welcome
set welcomed 1
pan 0 -48 4
pan 0 48 4
say 伊恩 face0 left 今天天气真好。村长好像在找我，去和他说说话吧。
add ST 1
end
label fromfield
player 164 320 0
travel 2
