/*
 * Holds one player's attributes and match state as plain package-visible fields that other classes
 * read and write directly; only the constructor sets anything.
 */
package soccer;

final class PlayerState {
	protected byte startValue;
	protected byte currentValue;
	protected int frameCount;
	protected byte speed;
	protected byte stamina;
	protected byte accuracy;
	protected byte strength;
	protected byte passing;
	protected byte shooting;
	protected byte heading;
	protected byte dribbling;
	protected byte tackling;
	protected byte control;
	protected byte defense;
	protected byte goalkeeping;
	protected byte agility;
	protected byte aggression;
	protected byte teamwork;
	protected int position;
	protected int x;
	protected int y;
	protected int height;
	protected int distance ;
	protected int rating;
	protected byte kickPower;
	protected byte kickAngle;
	protected byte spin;
	protected byte tackleState;
	protected byte passState ;
	protected int mapCode;
	protected int recoveryTime ;
	protected int cooldown;
	protected int reactionTime ;
	protected int energy ;
	protected byte weight;
	protected byte ballControl;
	protected byte running;
	protected byte morale;
	protected int hitHeight;
	protected int chaseChance;
	protected int anchorX;
	protected int anchorY;
	protected int startX;
	protected int startY;
	protected int kickDelay;
	protected byte form;
	protected byte canMoveX;
	protected byte canMoveY;

	/**
	 * startValue and currentValue both begin at the given rating. spin, frameCount and accuracy
	 * are set to zero, which they already are by default, and every other field keeps its Java
	 * default of zero.
	 */
	PlayerState(byte startRating) {
		spin = 0;
		startValue = startRating;
		currentValue = startRating;
		frameCount = 0;
		accuracy = 0;
	}
}
