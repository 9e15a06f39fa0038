/* Stand-in for the game's native libraries libbattlelogic_mj and libextension, which MainActivity
   loads: the game logic is not here, and nothing in Java calls into them. */
