# Talking to the village elder: gives the quest, then rewards it.
if hunt 1 waiting
if hunt 2 reward
if hunt 3 thanks
say 村长 face1 right 伊恩，你来得正好。村子南边的野外最近出现了史莱姆，村民们都不敢出门了。
say 村长 face1 right 你能帮村子去消灭它们吗？
choose elder_answer.s 交给我吧|我再想想
end
label waiting
say 村长 face1 right 史莱姆就在村子南边的野外，出了村口一直往南走。小心啊。
end
label reward
say 村长 face1 right 真是太感谢你了！这些是村里的一点心意，请收下。
gold 200
item 33 3
exp 60
set hunt 3
add ST 1
end
label thanks
say 村长 face1 right 托你的福，村子又恢复了平静。
