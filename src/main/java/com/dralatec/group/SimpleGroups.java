package com.dralatec.group;

import com.dralatec.bin.ImageBin;
import com.dralatec.pub.Logger;

public class SimpleGroups
{
	private SpriteSet []groups;
	private SpriteSet currentGroup;
	private int groupCount=0,nextIndex=0;
	private ImageBin binData;

	public SimpleGroups(String binName,int maxCount)
	{
		try
		{
			binData=new ImageBin(binName);
			binData.closeStream();
		}
		catch(Exception e)
		{
			Logger.logMessage("error when new SimpleGroups's binData!"+e.getMessage());
		}

		groupCount=maxCount;
		groups=new SpriteSet[groupCount];
		currentGroup=null;
	}

	public void updateCurrent(int x,int y,int transform,boolean clip)
	{
		if(currentGroup==null)
			return;

		currentGroup.drawSprites(x,y,transform,clip);
	}

	// The four values come from the group header in the order it is read by SpriteSet.readSprites:
	// the frame width and height (SpriteSet.frameWidth/frameHeight, used as the mirror width/height
	// by GraphicsUtil.drawTransformed), then the anchor point inside the frame (SpriteSet.anchorX/
	// anchorY). Callers draw at x - anchorX (or x - (frameWidth - anchorX) when mirrored) and
	// y - anchorY.

	/** Frame width of the current group, or -1 when no group is selected. */
	public int getFrameWidth()
	{
		if(currentGroup!=null)
			return currentGroup.frameWidth;
		return -1;
	}

	/** Frame height of the current group, or -1 when no group is selected. */
	public int getFrameHeight()
	{
		if(currentGroup!=null)
			return currentGroup.frameHeight;
		return -1;
	}

	/** Anchor x inside the frame of the current group, or 0 when no group is selected. */
	public int getAnchorX()
	{
		if(currentGroup!=null)
			return currentGroup.anchorX;
		return 0;
	}

	/** Anchor y inside the frame of the current group, or 0 when no group is selected. */
	public int getAnchorY()
	{
		if(currentGroup!=null)
			return currentGroup.anchorY;
		return 0;
	}

	public SpriteSet selectGroup(int index)
	{
		if(currentGroup!=null&&currentGroup.index==index)
			return currentGroup;

		for(int i=0;i<groupCount;i++)
		{
			if(groups[i]!=null&&groups[i].index==index)
			{
				currentGroup=groups[i];
				return currentGroup;
			}
		}

		for(int i=0;i<groupCount;i++)
		{
			if(groups[i]==null)
			{
				groups[i]=new SpriteSet(index);
				groups[i].readSprites(binData.getData(),binData.getOffset(index));
				currentGroup=groups[i];
				return currentGroup;
			}
		}

		currentGroup=null;

		currentGroup=new SpriteSet(index);

		currentGroup.readSprites(binData.getData(),binData.getOffset(index));

		// all slots are taken: replace the oldest one in round-robin order
		groups[nextIndex].reset();
		groups[nextIndex]=null;
		groups[nextIndex]=currentGroup;
		nextIndex++;
		nextIndex%=groupCount;

		return currentGroup;

	}

}
