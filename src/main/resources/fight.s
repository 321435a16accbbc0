# The field monster touched the player: a battle with slimes and goblin archers.
enemies 4 5
battleend won.s
battle 0
