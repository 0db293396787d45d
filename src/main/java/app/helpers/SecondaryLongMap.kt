package app.helpers

/** Long values by Long key, kept apart from [PrimaryLongMap]. */
class SecondaryLongMap : HashMap<Long?, Long>()
