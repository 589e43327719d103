package uts.sdk.modules.wmAmapLocation;

public final class R {
	private R () {
	}
}
