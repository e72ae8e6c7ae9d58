package com.zalberix.player.proof

/** The chain tail of the play log: next seq to assign and hash of the last record. */
interface PlayLogState {
    /** Next sequence number to assign. */
    var nextSeq: Long

    /** Hash of the last appended record. */
    var lastHash: String
}
