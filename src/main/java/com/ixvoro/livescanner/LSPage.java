package com.ixvoro.livescanner;

// Dies ist die Page-Klasse. Sie entspricht einer Seite, die im Dokument
// eingescannt wird. Neben dem Frame, in dem die Seite enthalten ist, liefert
// sie auch ihre Größe in Inches und Points (real world).
public class LSPage {

	/**
	 * Shared by all pages and not synchronized. IDs start at 1.
	 */
	private static int globalPageIDCounter = 0;

	// ID der Seite
	private int pageID;

	public LSFrame frame;

	// Sollte der Filter für diese Seite aktiviert sein:
	private boolean filterActivated;

	// Gibt an, ob die Seite bestätigt wurde
	private boolean confirmed;
	private boolean isCopy;

	public LSPage() {
		globalPageIDCounter++;
		pageID = globalPageIDCounter;
		frame = new LSFrame();
		filterActivated = false;
		confirmed = false;
		isCopy = false;
	}

	public void confirm() {
		confirmed = true;
	}

	/**
	 * Keeps the source's pageID instead of drawing a new one, and marks itself as a copy.
	 */
	public LSPage(LSPage other) {
		pageID = other.pageID;
		frame = new LSFrame(other.frame);
		filterActivated = other.filterActivated;
		confirmed = other.confirmed;
		isCopy = true;
	}

	/**
	 * Copies share their source's pageID, so only the original calls clearCompleteImageCache.
	 */
	@Override
	protected void finalize() {
		if (!isCopy) {
			LSImageController.clearCompleteImageCache(this);
		}
	}

	public boolean getFilterActivated() {
		return this.filterActivated;
	}

	public int getPageID() {
		return pageID;
	}

	/**
	 * Scales the frame so its longer side is 29.7 cm, the A4 long side, or its shorter side 21 cm
	 * where that side would be longer, so the page fits A4; then converts to inches. A 20 x 10
	 * frame gives 29.7 x 14.85 cm, about 11.69 x 5.85 inches, and a 10 x 8 frame 26.25 x 21 cm. A
	 * zero-size frame gives NaN.
	 */
	public LSVec2 getSizeInInches() {
		LSVec2 sizeFromLocalFrame = frame.getFrameSize();
		float originalFrameWidth = sizeFromLocalFrame.x;
		float originalFrameHeight = sizeFromLocalFrame.y;
		float maxOrigFrameDimension = Math.max(originalFrameWidth, originalFrameHeight);

		float maxFrameDimensionCompensated = 29.7f; // max dimension in cm
		float newFrameWidth = maxFrameDimensionCompensated * originalFrameWidth / maxOrigFrameDimension;
		float newFrameHeight = maxFrameDimensionCompensated * originalFrameHeight / maxOrigFrameDimension;
		float minFrameDimensionCompensated = 21.0f; // min dimension in cm
		float minNewFrameDimension = Math.min(newFrameWidth, newFrameHeight);
		if (minNewFrameDimension > minFrameDimensionCompensated) {
			newFrameWidth = minFrameDimensionCompensated * newFrameWidth
					/ minNewFrameDimension;
			newFrameHeight = minFrameDimensionCompensated * newFrameHeight
					/ minNewFrameDimension;
		}
		newFrameWidth /= 2.54f; // cm in inches
		newFrameHeight /= 2.54f; // cm in inches

		return new LSVec2(newFrameWidth, newFrameHeight);
	}

	public LSVec2 getSizeInPoints() {
		LSVec2 sizeInInches = this.getSizeInInches();
		// Uses 72 points per inch, so the example above rounds to 842 x 421.
		sizeInInches.multWithScalar(72);
		sizeInInches.round();
		return sizeInInches;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setFilterActivated(boolean value) {
		this.filterActivated = value;
	}

}
