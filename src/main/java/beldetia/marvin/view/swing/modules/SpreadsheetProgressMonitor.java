package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

/**
 * A progress monitor specifically for a record fetching for a spreadsheet
 * module.
 */
public abstract class SpreadsheetProgressMonitor implements MProgressMonitor {
	private JProgressBar progressBar;
	private int rowIndex;

	private int minimum = 0;
	private int maximum = 0;

	private boolean outOfRange = false;

	private int lastValue;
      
	private long startTime;
	private long lastUpdateTime;
	private long slowStartTime;
	private boolean slowPending;

	/**
	 * scale is always 10^(digits + 2), so scale times the completed fraction is the percentage
	 * with digits decimals; 10^9 gives 7. scale stays between 10 and 10^9, so digits can drop to
	 * -1, which formatPercent prints like 0.
	 */
	private long scale = 1000000000L;
	private int digits = 7;

	private boolean started;
	private boolean displayed;
      
	private static final NumberFormat hourFormat;
	private static final NumberFormat minuteFormat;
	private static final NumberFormat secondFormat = 
									NumberFormat.getIntegerInstance(Locale.US);
	private static final NumberFormat shortMinuteFormat;
	
	static {
		// Minutes and seconds are padded to two digits, but hours are not.
		secondFormat.setMinimumIntegerDigits(2);
		minuteFormat = NumberFormat.getIntegerInstance(Locale.US);
		minuteFormat.setMinimumIntegerDigits(2);
		hourFormat = NumberFormat.getIntegerInstance(Locale.US);
		shortMinuteFormat = NumberFormat.getIntegerInstance(Locale.US);
		shortMinuteFormat.setMinimumIntegerDigits(2);
	}
      
	/**
	 * Creates a <code>SpreadsheetProgressMonitor</code> for displaying record
	 * fetching progress on a <code>JProgressBar</code> for the given 
	 * <code>rowIndex</code>.
	 * @param progressBar The <code>JProgressBar</code> used to display record
	 * fetching progress.
	 * @param rowIndex The index of the row that contains the record to be
	 * fetched.
	 */
	public SpreadsheetProgressMonitor(JProgressBar progressBar, int rowIndex)
	{
		this.progressBar = progressBar;
		this.rowIndex = rowIndex;
	}

	/**
	 * The implementation of this method must return the index of the first
	 * row currently shown on the screen.
	 * @return The index of the first row currently shown on the screen.
	 */
	public abstract int getTopRow();
	
	/**
	 * The implementation of this method must return the index of the last row
	 * currently shown on the screen.
	 * @return The index of the last row currently shown on the screen.
	 */
	public abstract int getBottomRow();

	public void initProgressMonitor(String message, int min, int max) 
	{
		// -1 never equals a scaled value, so the first update always passes the change check.
		lastValue = -1;
		minimum = min;
		maximum = max;
        
		if (progressBar != null) {
			progressBar.setStringPainted(true);
			progressBar.setMinimum(min);
			progressBar.setMaximum(max);
		}

		started = false;
		displayed = false;
		slowPending = false;

		startTime = System.currentTimeMillis();
	}
	
	public boolean setProgressValue(int value) 
	{
		// The flag is sticky. Once the row has left the visible range, the fetch stays cancelled
		// even if the row scrolls back.
		outOfRange |= (rowIndex < getTopRow()) || (rowIndex > getBottomRow());
	
		if (progressBar == null) {
			return !outOfRange;
		}

		progressBar.setValue(value);

		if (!started) {
			progressBar.setString("");
		}

        // The number of shown decimal digits adapts to how often the value changes.
        int scaledValue = (int) (scale * (value - minimum) / (maximum - minimum));
        // Text is redrawn only when the shown figure changes. For min 0, max 200, value 50 and
        // scale 10^9, scaledValue is 250000000, shown as 25.0000000%. The cast fits in an int
        // while value stays within min..max.
        if ((scaledValue != lastValue) || !displayed) {
            long now = System.currentTimeMillis();
            // The first call only records a baseline time and shows no text.
            if (started) {
                long elapsed = now - lastUpdateTime;
                // Updates arriving less than 100 ms apart are not redrawn. If that lasts over 500
                // ms, one decimal is dropped and lastValue is rescaled to match.
                if ((elapsed < 100) && (scale != 10)) {
                    if (slowPending && (now - slowStartTime > 500)) {
                        --digits;
                        scale /= 10;
                        lastValue /= 10;
                        slowPending = false;
                    } else {
                        if (!slowPending) {
                            slowPending = true;
                            slowStartTime = now;
                        }
                        lastValue = scaledValue;
                        lastUpdateTime = now;
                    }
                } else if ((elapsed > 1000) && (scale != 1000000000L)) {
                    ++digits;
                    scale *= 10L;
                    lastValue /= 10;
                    scaledValue *= 10;
                    String s = formatStatus(scaledValue / (double) scale, digits, now);

                    progressBar.setString(s);
                    lastValue = scaledValue;
                    lastUpdateTime = now;
                } else {
                    displayed = true;
                    String s = formatStatus(scaledValue / (double) scale, digits, now);
                    progressBar.setString(s);
                    lastValue = scaledValue;
                    lastUpdateTime = now;
                }
            } else {
                started = true;
                lastValue = scaledValue;
                lastUpdateTime = now;
            }
        }
        // On completion or cancellation the bar is cleared and its text hidden. lastValue is reset
        // so a reused monitor starts fresh.
        if ((value == maximum) || outOfRange) {
            progressBar.setValue(0);
            progressBar.setString(formatStatus(1.0, 0, System.currentTimeMillis()));
            progressBar.setStringPainted(false);
            lastValue = -1;
        }

		return !outOfRange;
	}
	
	public int getMaximum() 
	{
		return maximum;
	}
	
	public void setMaximum(int maximum) 
	{
		this.maximum = maximum;

		if (progressBar != null) {
			progressBar.setMaximum(maximum);
		}
	}
	
	public boolean isCanceled() 
	{
		// This is the same sticky test as in setProgressValue, so polling it can cancel the fetch
		// too.
		return outOfRange |= 
                    (rowIndex < getTopRow()) || (rowIndex > getBottomRow());
	}
	
	public MProgressMonitor getChild()
	{
		return null;
	}

	public int getLevel() 
	{
		return 0;
	}

	public boolean isDialogVisible()
	{
		return false;
	}

	public MProgressMonitor newInstance()
	{
		return null;
	}

	private String formatStatus(double fraction, int digits, long now) 
	{
		StringBuffer s = new StringBuffer();
		s.append(formatPercent(fraction * 100.0, digits));
		int totalSeconds = -1;
		long millisElapsed = now - startTime;
		// With zero progress no estimate is made, and only the percentage is shown.
		if (fraction != 0) {
			// This holds the estimated total time. For example, 30 s elapsed at 25% gives 120, so
			// the ETA is 90 s, shown as "01:30", with a total of "02:00".
			totalSeconds = (int) Math.round(millisElapsed / (1000.0 * fraction));
		}

		if (totalSeconds > 0) {
			if (fraction != 1.0) {
				s.append("  ETA: ");
				// The hour field is chosen from the total so that ETA and total share one layout.
				boolean hours = (totalSeconds >= 3600);
				s.append(formatTime(totalSeconds - 
									(int) (millisElapsed / 1000), hours));
				s.append("  (total ~ ");
				s.append(formatTime(totalSeconds, hours));
				s.append(')');
			} else {
				s.append(' ');
				s.append(formatTime(totalSeconds, false));
			}
		}
        
		return s.toString();
	}

	private static String formatPercent(double zeroToOneHundred, int digits) 
	{
		// digits 2 gives the pattern "##0.00", so 12.3456 prints as "12.35". DecimalFormat uses
		// the default locale, so the separator may differ.
		StringBuffer format = new StringBuffer("##0");
		if (digits > 0) {
			format.append('.');
		}
		for (int i = 0; i < digits; i++) {
			format.append('0');
		}

		DecimalFormat df = new DecimalFormat(format.toString());
		return new StringBuffer().append(df.format(zeroToOneHundred)).append("%")
                    .toString();
	}

	/**
	 * Converts a given time given in seconds to a string representation
	 * according to the given <code>hourfield</code> parameter
	 * @param remainingTime The remaining time.
	 * @param hourfield If <code>true</code>, then the hour field is always
	 * shown. If <code>false</code>, then it is shown only for times of at
	 * least one hour.
	 * @return The String representation of the given time.
	 */
	public String formatTime(int remainingTime, boolean hourfield) 
	{
		// 3725 s gives "1:02:05", and 125 s without the hour field gives "02:05".
		int minutes = (remainingTime / 60);
		int seconds = remainingTime - 60 * minutes;
		int hours = minutes / 60;
		if (hourfield || (remainingTime >= 3600)) {
			return new StringBuffer().append(hourFormat.format(hours)).append(":")
                        .append(minuteFormat.format(minutes % 60)).append(":")
                        .append(secondFormat.format(seconds)).toString();
		} else {
			return new StringBuffer().append(shortMinuteFormat.format(minutes)).append(":")
                        .append(secondFormat.format(seconds)).toString();
		}
	}
}
