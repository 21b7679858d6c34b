package com.solnetro.db.manager;

/**
 * The block of ids that DBManagerSMS holds for one table: currentID is handed out next, and a new
 * block is read from vbSequencer once it reaches maxID.
 */
public class SequenceDTO
{
	long currentID;
	long maxID;
}
