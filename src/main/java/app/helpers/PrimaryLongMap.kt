package app.helpers

/** Long values by Long key. */
class PrimaryLongMap : HashMap<Long?, Long>()
