# Talking to the villager.
say 村民 - left 村子南边就是野外，最近那里有史莱姆出没，要小心啊。
