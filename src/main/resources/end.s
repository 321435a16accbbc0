# After a lost battle (BattleScene.cleanupBattle): back at the village, healed.
message 伊恩被打倒了……醒来的时候，已经回到了村子里。
heal
set entry 0
call village.s
