package com.lanvebex.requirements.reqOperations;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Helper class to generate TreeOrders
 */
public final class TreeOrderGenerator {
	private final double step;
	private final boolean updateUpperBound;
	private int remainingTreeOrders;
	private double currentTreeOrder;

	/**
	 * Creates a TreeOrderGenerator.
	 * 
	 * Generates a list of tree order distributed evenly, rounded to a max precision of 1 diff.
	 * e.g.:
	 * lower: 1.0
	 * currentTreeOrder: 2.0
	 * currentTreeOrder: 3.0
	 * ...
	 * currentTreeOrder: N
	 * 
	 * @param sizeToGenerate            size of the tree orders to generate
	 * @param lower                     lower tree order
	 * @param highest                   highest tree order
	 * @param highestOffsetLimit        generates tree orders below highest
	 *                                  +highestOffsetLimit(ex: [lower,
	 *                                  highest+highestOffsetLimit])
	 * @return a TreeOrderGenerator to generate new tree orders without collision with the lower, and the highest range
	 * @throws IllegalArgumentException if the generate has wrong parameters (negative size, lower higher than highest...)
	 */
	public static Optional<TreeOrderGenerator> create(int sizeToGenerate, double lower, double highest,
			int highestOffsetLimit) {
		
		// Zero size is allowed; lower equal to highest is accepted but can only succeed by using
		// an offset.
		if (sizeToGenerate < 0 
				|| lower > highest || highestOffsetLimit <= 0) {
			throw new IllegalArgumentException();
		}

		// Loop on the highestOffsetLimit until we can find a good offset value
		for (int offset = 0; offset < highestOffsetLimit; offset++) {

			// Evaluate a distributing step with that offset
			double step = (highest + offset - lower) / (sizeToGenerate + 1);
			double current = lower;
			double previousRounded = lower;
			boolean isValid = true;
			for (int i = 0; i < sizeToGenerate; i++) {
				double next = current + step;
				double curRounded = ReorderHelpers.toM1Precision(next);
				// Each rounded value must stay strictly above the previous and below the bound, or
				// rounding would collide with a neighbour.
				if (previousRounded < curRounded && curRounded < highest + offset) {
					current = next;
					previousRounded = curRounded;
					continue;
				}
				isValid = false;
				break;
			}

			if (isValid) {
				// A non-zero offset means the upper bound itself must move, so one more order is
				// generated for it.
				return Optional.of(new TreeOrderGenerator(lower + step, step, sizeToGenerate, offset != 0));
			}
		}

		// Empty when no offset below the limit gives distinct rounded values.
		return Optional.empty();
	}

	/**
	 * @return the next generated tree order
	 * @throws NoSuchElementException no more tree order available
	 */
	public double next() throws NoSuchElementException {
		if (remainingTreeOrders <= 0) {
			throw new NoSuchElementException();
		}
		double result = currentTreeOrder;
		currentTreeOrder += step;
		--remainingTreeOrders;
		// The running value keeps full precision; only the returned value is rounded, so rounding
		// errors do not add up.
		return ReorderHelpers.toM1Precision(result);
	}

	/**
	 * @return true if there are more tree orders that can be generated
	 */
	public boolean hasNext() {
		return remainingTreeOrders > 0;
	}

	/**
	 * @return if the upper bound was allowed to generate tree order
	 */
	public boolean isUpperBoundImpacted() {
		return updateUpperBound;
	}

	/**
	 * @param currentTreeOrder start tree order range
	 * @param step             step to generate tree order
	 * @param size             size to generate
	 * @param updateUpperBound is upper-bound allowed to generate a tree order
	 */
	private TreeOrderGenerator(double currentTreeOrder, double step, int size, boolean updateUpperBound) {
		this.step = step;
		this.updateUpperBound = updateUpperBound;
		// The extra slot is the new value for the upper bound when it was impacted.
		this.remainingTreeOrders = size + (updateUpperBound ? 1 : 0);
		this.currentTreeOrder = currentTreeOrder;
	}
}
