/*
 * Handles the two server packet types registered in the constructor. Type 1251 copies two ints
 * into DigitDisplay, while type 1250 rebuilds the static battlefieldUnits array from the packet,
 * resets DigitDisplay, sets the battle report state and opens the battlefield UI.
 */
package unnamed;

/**
 * 战场管理器
 */
public final class BattlefieldHandler implements ResponseHandler
{
	/** 战场单位档案数组 */
	public static ProfileData[] battlefieldUnits;
	
	
	public BattlefieldHandler()
	{
		EventBus.addListener((short) 1250, this);
		EventBus.addListener((short) 1251, this);
	}

	@Override
	public final void onEvent(int event, Object param)
	{
	}

	@Override
	public final void onMessage(Packet message)
	{
		switch (message.type)
		{
		case 1251:
			int first = message.readInt();
			int second = message.readInt();
			DigitDisplay.valueFirst = first;
			DigitDisplay.valueSecond = second;
			break;
		case 1250:
			byte count = message.readByte();
			// The count is a signed byte, so values above 127 arrive negative; clamping gives an
			// empty array instead of a NegativeArraySizeException.
			if (count < 0)
			{
				count = 0;
			}
			battlefieldUnits = new ProfileData[count];

			for (int i = 0; i < count; i++)
			{
				battlefieldUnits[i] = new ProfileData();
				// This leading int is read only to keep the reader aligned with the fields that
				// follow.
				message.readInt();
				battlefieldUnits[i].name = message.readString();
				battlefieldUnits[i].type = message.readByte();
				battlefieldUnits[i].id = message.readInt();
				battlefieldUnits[i].hp = message.readInt();
				battlefieldUnits[i].mp = message.readInt();
				battlefieldUnits[i].attack = message.readInt();
				battlefieldUnits[i].defense = message.readInt();
				battlefieldUnits[i].speed = message.readInt();
				battlefieldUnits[i].luck = message.readInt();
			}
			DigitDisplay.reset();
			BattleReportScreen.state = 2;
			UiManager.openUI("battlefield");
		}
	}
}
