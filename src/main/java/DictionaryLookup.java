/*
 * Finds a word in a dictionary resource stored as pairs of UTF strings and returns a Hashtable of
 * matches. lookup runs three steps in order: validateInput normalizes the inputs,
 * buildResourcePath names the resource, and loadEntries reads the pairs. None of the steps throws
 * to the caller. Each one records the first error in the exception field, and lookup still returns
 * results, which may be null. Set the word, dictionary name and extension before calling lookup,
 * because the steps trim and lowercase those fields in place.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;

public class DictionaryLookup {
	private String word = null;
	private Hashtable results = null;
	private Hashtable partialMatches = null;
	private String dictionaryName = null;
	private String extension = null;
	/**
	 * Holds the first error from any step. Later errors are dropped, so the earliest cause is the
	 * one kept.
	 */
	private Exception exception = null;
	private String resourcePath = null;
	private boolean found = false;

	public DictionaryLookup() {
	}

	public DictionaryLookup(String word, String dictionaryName,
			String extension) {
		this();
		this.dictionaryName = dictionaryName;
		this.extension = extension;
		this.word = word;
	}

	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public Exception getException() {
		return this.exception;
	}

	public boolean isFound() {
		return this.found;
	}

	/**
	 * Returns a table with the single exact match, or the table of prefix matches, or null. After
	 * the call, check isFound to tell the first two apart and getException for failures.
	 */
	public Hashtable lookup() {
		try {
			validateInput();
			buildResourcePath();
			loadEntries();
		} catch (Exception e) {
			if (exception == null)
				exception = e;
		} finally {
			// Because it returns from finally, any exception raised in the try block ends here
			// instead of reaching the caller.
			return results;
		}
	}

	private void loadEntries() {
		DataInputStream dis = null;
		String entryWord = null;
		String translation = null;
		boolean readFlag = true;

		try {

			partialMatches = new Hashtable();
			partialMatches.clear();
			results = null;
			found = false;

			dis = new DataInputStream(this.getClass().getResourceAsStream(
					resourcePath));

			// read word/translation pairs until an exact match or end of data;
			// entries starting with the word are collected as partial matches
			while (readFlag) {
				entryWord = dis.readUTF();
				translation = dis.readUTF();
				// The searched word was already trimmed and lowercased, so matching ignores case and
				// surrounding spaces. Map keys keep the entry's original text.
				String normalizedEntry = entryWord.trim().toLowerCase();

				// Example: for the word "cat", the entry " Cat " matches exactly and stops the
				// reading, while "catalog" is only added to partialMatches.
				if (normalizedEntry.equals(word)) {
					readFlag = false;
					found = true;
					results = new Hashtable();
					if (!results.isEmpty()) {
						if (!results.containsKey(entryWord))
							results.put(entryWord, translation);
					} else {
						results.put(entryWord, translation);
					}
				} else if (normalizedEntry.indexOf(word) == 0) {
					if (!partialMatches.isEmpty()) {
						if (!partialMatches.containsKey(entryWord))
							partialMatches.put(entryWord, translation);
					} else {
						partialMatches.put(entryWord, translation);
					}
				}

			} // while(readFlag)

			if (readFlag) {
				if (!partialMatches.isEmpty()) {
					results = partialMatches;
				}
			}

		} catch (EOFException e) {
			// Reaching the end of the data without an exact match makes the prefix matches the
			// result. If there are none, results stays null.
			if (readFlag) {
				if (!partialMatches.isEmpty()) {
					results = partialMatches;
				}
			}
		} catch (Exception e) {
			if (exception == null)
				exception = e;
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	// resource name: dictionary name + first letter of the word + "." + extension
	private void buildResourcePath() {
		StringBuffer sb = null;

		try {
			sb = new StringBuffer();
			sb.append(dictionaryName);
			// Example: dictionary "en", word "apple" and extension "dat" give "ena.dat", so each
			// resource holds the words that share one starting letter.
			sb.append(word.substring(0, 1));
			sb.append(".");
			sb.append(extension);
			resourcePath = sb.toString();
		} catch (Exception e) {
			if (exception == null)
				exception = e;
		}
	}

	private void validateInput() {

		try {
			if (word == null)
				throw new Exception("No any english word to search !");
			else {
				// Trimming before the empty check means a word made only of spaces is rejected.
				word = word.trim();
				if (word.length() == 0)
					throw new Exception("No any english word to search !");
				else
					word = word.toLowerCase();
			}
			if (dictionaryName == null)
				throw new Exception("No dictionary file specified !");
			else {
				dictionaryName = dictionaryName.trim();
				if (dictionaryName.length() == 0)
					throw new Exception("Dictionary Filename can't be empty !");
			}
			if (extension == null)
				throw new Exception("No dictionary file extension specified !");
			else {
				extension = extension.trim();
				if (extension.length() == 0)
					throw new Exception(
							"Dictionary Filename extension can't be empty !");
			}
		} catch (Exception e) {
			if (exception == null)
				exception = e;
		}
	}
}
