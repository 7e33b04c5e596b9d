package com.aldenor.orpheodroidui.stop.video360

import java.util.Scanner

/**
 * A simple class used to parse a SubRip file and retrieve subtitles data at a given position
 */
class VideoSubtitles(subtitles: String) {

    /**
     * A group represents a block of subtitles in a file
     */
    class Group(val index: Int, start: String, end: String, val text: String) {
        val start: Double = parseDuration(start)
        val end: Double = parseDuration(end)

        override fun toString(): String {
            return "Subtile Group ==========\nindex : $index,\nstart : $start\nend   :$end\ntext  :$text"
        }

        companion object {
            /**
             * Parses duration line to duration in seconds (0 if an error occurs)
             * @param durationStr: The duration to parse (formatted as "hh:mm:ss,ttt")
             * @return value in seconds
             */
            fun parseDuration(durationStr: String):  Double {
                // "01:02:03,500" splits into [1, 2, 3, 500], giving 3600 + 120 + 3 + 0.5 = 3723.5
                // s. An unparseable piece counts as 0.
                val numbers = durationStr.split(":", ",").map { it.toDoubleOrNull() ?: 0.0 }
                // Any layout other than exactly four numbers yields 0.0.
                if(numbers.size != 4) return 0.0

                return (numbers[0] * 60 * 60) + (numbers[1] * 60) + numbers[2] + (numbers[3] / 1000)
            }
        }
    }

    companion object {
        private fun parseSubRip(str: String): List<Group> {
            val groups = mutableListOf<Group>()
            val scanner = Scanner(str)

            while(scanner.hasNext()) {
                // Parsing stops at the first block that does not start with an integer index. Any
                // later blocks are dropped.
                if(!scanner.hasNextInt()) {
                    break
                }

                val index = scanner.nextInt()
                // Consumes the rest of the index line, so the next read is the timing line.
                scanner.nextLine()

                val timing = scanner.nextLine().split(" --> ")
                val start = timing.getOrNull(0) ?: ""
                val end = timing.getOrNull(1) ?: ""

                // Lines are joined until a blank line, which ends the block and is not part of the
                // text. An empty first text line gives "".
                var line = scanner.nextLine()
                var text = line
                while(scanner.hasNextLine()) {
                    if(line.isEmpty()) break
                    line = scanner.nextLine()
                    if(line.isNotEmpty()) text += "\n${line}"
                }

                groups.add(Group(index, start, end, text))
            }

            return groups
        }
    }


    var groups: List<Group> = parseSubRip(subtitles)


    /**
     * Searches a group matching the given time or null if no matching group is found
     */
    fun search(time: Double): Group? {
        // Linear scan with inclusive bounds. If ranges overlap, the earliest group in the file
        // wins.
        groups.forEach {
            if(it.start <= time && it.end >= time) {
                return it
            }
        }

        return null
    }
}
