// Stand-in for the score-wall SDK's score listener (obfuscated name kept as the code imports it).
// Nothing in this stand-in ever calls it.
package c.i.s;

public interface aul {
	void onReceiveScore(int what, int score);

	void onReceiveScoreFailed(int what, int errorCode);
}
