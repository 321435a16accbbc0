# New game (GameCanvas.beginGame): the intro story, then the village.
intro 传说在遥远的过去，黑暗之剑被封印在大陆的深处。宁静村的少年伊恩，今天也像往常一样醒来……
story 那一天，一道巨大的阴影掠过了小村庄的上空。谁也没有想到，这竟是一场漫长旅程的开始。
set entry 0
call village.s
