/*
 * Actor subtype whose reset returns its animation, motion and state fields to start values, and
 * whose per-frame hook runs only when an action is set, flags[3] is on and the frame is not -1.
 */
package main;

public final class TurnState extends Actor {
	
	final void reset() {
		sprite = null;
		script = null;
		posX = posY = targetX = targetY = velX = velY = accX = accY = subState = 0;
		timer = 0L;
		for (int index = 0; index < 4; ++index) {
			flags[index] = false;
			bounds[index] = boundsAlt[index] = 0;
		}
		frame = frameTime = 0;
		animId = -1;
		frameIndex = actionId = type = 0;
		holdsLastFrame = animDone = false;
		cooldown = 0;
		actionIndex = -1;
		canMoveH = true;
		canMoveV = true;
		canFall = false;
		baseSpeed = subState = subCounter = phase = chargeCount = 0;
	}

	
	final void updateActions() {
		if (actionId == -1) {
			
			return;
		}

		if (!flags[3]) return;
		if (frame == -1) return;
		runState();
	}

	
	final void runState() {
		switch (actionId) {
			case 53:
				switch (animId) {
				case 1: 
					// Action 53 is the only case handled: once animation 1 ends, it switches to
					// animation 0.
					if (animDone) setAnim(0, true);
					return;
				default: return;
				}
			default: return;
		}
	}

	

}
