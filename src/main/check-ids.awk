# Fails the build when an id that aapt gave a resource differs from the committed R.java.
# Usage: awk -f check-ids.awk <aapt's R.java> <committed R.java>
/static final class/ { type = $0; sub(/.*class[ \t]+/, "", type); sub(/[ \t{].*/, "", type) }
/static final int[ \t]/ {
	line = $0; gsub(/[ \t;]/, "", line); sub(/.*publicstaticfinalint/, "", line)
	split(line, kv, "=")
	if (FILENAME == ARGV[1]) aapt[type "." kv[1]] = kv[2]; else committed[type "." kv[1]] = kv[2]
}
END {
	for (k in aapt) if (committed[k] != aapt[k]) { print "R." k ": aapt gives " aapt[k] ", R.java has " committed[k]; bad = 1 }
	exit bad
}
