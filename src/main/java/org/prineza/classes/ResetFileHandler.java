/*
 * Finds users whose expiry date in a "reset" file has passed and rewrites that file without them.
 * A handler holds the file and a reference time; check reads every line, collects due users, keeps
 * all other lines, then overwrites the file with the kept lines.
 */
package org.prineza.classes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ResetFileHandler {

	private static final MyLog logger = new MyLog(ResetFileHandler.class);

	private final File resetFile;
	/**
	 * Reference instant that every line's date is compared against.
	 */
	private final Date now;

	public ResetFileHandler(File resetFile, Date now) {
		this.resetFile = resetFile;
		this.now = now;
	}

	public static File getResetFile(String configFilePath) {
		File configFile = new File(configFilePath);
		// If the config path has no parent directory, the "reset" file resolves against the
		// working directory.
		return new File(configFile.getParent(), "reset");
	}

	/**
	 * Returns the users whose date in the reset file has passed and removes
	 * their lines from the file; returns null when there is no reset file.
	 */
	public List<String> check() {
		if ((resetFile != null) && resetFile.exists()) {
			List<String> users = new ArrayList<>();
			List<String> lines = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new FileReader(resetFile))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Any run of whitespace separates columns; columns after the second are
					// ignored but stay in a kept line.
					String[] columns = line.split("\\s+");
					if (columns.length >= 2) {
						String username = columns[0];
						String expireDate = columns[1];
						try {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
							// The date is parsed as midnight in the JVM default zone, and after()
							// compares instants, so a line is due only once now is strictly past
							// that midnight.
							Date date = format.parse(expireDate);
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
							calendar.setTime(date);
							Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
							nowCalendar.setTime(now);
							if (nowCalendar.after(calendar)) {
								users.add(username);
								// Skipping the add below drops due users from the rewritten file.
								continue;
							}
						} catch (Exception e) {
							// An unparseable date falls through, so its line is kept.
							logger.getLogger().error("Can not parse date({}) in reset file ", expireDate);
						}
					} else {
						logger.getLogger().error("reset file containe incorrect line : {}", line);
					}
					lines.add(line);
				}
			} catch (Exception e) {
				logger.getLogger().error("Error while reading reset file", e);
			}
			
			// Kept lines are joined with the platform separator, with no trailing newline.
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < lines.size(); i++) {
				builder.append(lines.get(i));
				if (i < (lines.size() - 1)) {
					builder.append(System.lineSeparator());
				}
			}
			
			try (FileWriter writer = new FileWriter(resetFile)) {
				writer.write(builder.toString());
				writer.flush();
			} catch (Exception e) {
				logger.getLogger().error("Error while writing reset file", e);
			}

			// The list is empty when the file exists but no line is due.
			return users;
		}
		return null;
	}
}
