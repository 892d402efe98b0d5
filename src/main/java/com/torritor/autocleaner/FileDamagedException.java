/*
 * Checked exception Deleter.readerConditions throws for malformed saving.txt contents.
 */
package com.torritor.autocleaner;

public class FileDamagedException extends Exception {
}
