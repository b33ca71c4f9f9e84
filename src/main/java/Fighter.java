/**
 * One of the two fighters: who it is, the run's score, who controls it and its state in the fight.
 */
final class Fighter
{
	byte character;
	byte palette;
	int progress;
	// 1 when the keys move this fighter, 0 when the computer does.
	int humanControl;
	/**
	 * Must be set before a fight; moveFighter and paintFighter read it.
	 */
	Fighter opponent;
	int x;
	int health;
	// Frames left in the current punch, 0 when not punching.
	int punchTimer;
}
