import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn
implements Runnable, PlayerListener
{

  String[] mimeTypes={"audio/amr","audio/wav","audio/midi"};
  String[]resourcePaths={"/26","/12","/22","/24","/23","/9"};
  int soundIndex=-1;

  int menuIndex;
  int menuSelection;

  String[] imagePaths={"/11","/8","/3","/4","/14"};

  int slotCount;
  int[] noteTimers;
  short[] frameLimits;
  Image[] images;
  Image background;
  int screenMode,curX,curY,pendingTarget,actionArg,menuX;

  short[] lineX;
  short[] lineY;
  short[] lineFlags;
  short[] lineIds;
  String[] lineTexts;

  boolean active2,active3,needsInit;
  int scrollX,yOffset,zOffset,buttonW,buttonH,altFontIndex;

  public  static GameScreen instance=null;

  volatile boolean needsRedraw;
  byte[] settings;

  final void wrapLine(int line,int ptr){
    // Bits 12-19 of the packed line descriptor select the text id and bits 20-25 select a settings
    // index; bits 26-28 below choose how a value is appended.
    int textId=(ptr&0xff000)>>12;
    int icon=(ptr&0x3f00000)>>20;

    // Only screen modes 1, 13 and 7 go through word wrapping; every other mode lays out one
    // centred line per descriptor.
    if(screenMode!=1&&screenMode!=13&&screenMode!=7){
      switch(ptr&0x1c000000){
      case 0x4000000:
        lineTexts[line]=instance.getString(textId)+" "+Integer.toString(instance.settings[icon]);
        break;
      case 0x8000000:
        // Each option name occupies every third string id from 63, so a setting value of 2 shows
        // string 69.
        lineTexts[line]=instance.getString(textId)+" "+instance.getString(63+instance.settings[icon]*3);
        break;
      case 0x10000000:
        // Here the stored setting, read at offset 78 past the icon index, shifts the text id in
        // steps of three.
        lineTexts[line]=instance.getString(textId+instance.settings[icon+78]*3);
        break;
      default:
        lineTexts[line]=instance.getString(textId);
      }
      if(screenMode==3){
        // The visible area is the 320-pixel screen minus the soft-key bar height, rounded down to
        // whole 20-pixel rows; half the leftover is the top margin, plus one 20-pixel row.
        lineY[line]=(short)(line*20+(0+(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-
                           (320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20
                           *20)/2+20));
        ++curY;
      }
      // Centres the text on the 240-pixel width; the shift binds after the subtraction, so this is
      // (240 - width) / 2.
      lineX[line]=(short)(0+(240-instance.getTextWidth(lineTexts[line],-1,0,7)>>1));
      return;
    }
    //text wrapping
    int x=curX;
    String text=instance.getString(textId);
    boolean f=false,eol=false,override2=false,done=false,indented=false;
    String s=new String(""),s2=new String("");
    int indent=1,nextIndent=1;
    // The first wrapped row gets the same top margin as the single-line layout, placed by its row
    // number.
    short yy=(short)(x*20+(0+(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-
                        (320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20*20)/
                        2+20));
    int q=0;
    for(;!done;){
      // The string must be non-empty, since the last character is what ends the loop; an empty
      // string would throw here.
      char c=text.charAt(q);
      switch(c){
        case '\t':{
          f=true;
          indented=true;
          // A tab indents the rest of the paragraph by 13 pixels until the next newline.
          nextIndent=indent=13;
        }break;
        case '\n':{
          eol=true;
          f=true;
          nextIndent=1;
        }break;
        case ' ':{
          f=true;
        }break;
        case '\u00B7':{
          // The middle-dot character is written as '#', presumably a glyph in the bitmap font.
          s+='#';
        }break;
        default:{
          s+=c;
        }
      }
      // The final character forces both a word flush and a line flush so the trailing text is
      // emitted.
      if(q==text.length()-1){
        eol=true;
        f=true;
        done=true;
      }
      // This loop may run twice per character: once to flush the line that overflowed, then again
      // to place the pending word on a fresh row.
      for(;f||eol||override2;){
        if(f){
          String s3=s2;
          if(s2.length()==0){
            s2=s;
          }
          else{
            s2+=" ";
            s2+=s;
          }

          int width=instance.getTextWidth(s2,-1,0,7);
          if(indented)
            width+=indent;
          // 236 leaves a 2-pixel margin on each side of the 240-pixel screen.
          if(width<236){
            s=new String();
            f=false;
            if(done)
              eol=true;
          }
          else{
            // word does not fit: flush the current line first
            s2=s3;
            // The word stays in s and f stays set, so it is retried after the current row is
            // written out.
            override2=true;
            nextIndent=1;
          }
        }
        if(!eol&&!override2)
          continue;
        lineTexts[x]=s2;
        lineX[x]=(short) indent;
        lineY[x]=yy;
        yy+=20;
        x++;
        s2="";
        ++curY;
        if(override2){
          override2=false;
        }
        else{
          eol=false;
          indented=false;
        }
        indent=nextIndent;
      }
      q++;
    }
    // curX ends as the index of the last row written, not the row count.
    curX=x-1;
  }

  /**
   * Scans conds for the script whose header equals id, runs its entries up to the -1 terminator,
   * and returns 6 if id is not found.
   */
  final byte evalCondition(int id,int[]conds){
    int depth=0;
    boolean[] stack=new boolean[10];
    for(int q=0;q<10;q++)
      stack[q]=true;
    boolean cur=true;
    int result=0;
    for(int q=0;q<conds.length;q++)
      if(conds[q]==id){
        for(;conds[q]!=-1;q++){
          // Each entry packs an opcode in the top nibble, a settings index in bits 8-15 and a byte
          // value in the low 8 bits.
          int val=conds[q]&0xfffffff,location=(conds[q]&0xff00)>>8;
          byte scr=(byte) (conds[q]&0xff);
          int cmp=conds[q]&0xf0000000;

          // if / else / end blocks
          switch(cmp){
            case 0x10000000:
              // Nesting is limited to 10 levels; a deeper if would overflow the stack array.
              stack[depth++]=cur;
              if(cur)
                cur=instance.settings[location]==scr;
              break;
            case 0x20000000:
              // An else flips the branch only when the enclosing block was itself running.
              if(stack[depth-1])
                cur=!cur;
              break;
            case 0x30000000:
              depth--;
              cur=stack[depth];
              break;
          }
          // Action opcodes run only while every enclosing condition holds.
          if(cur)
            switch(cmp){
              case 0x80000000:
                instance.settings[location]=scr;
                // Each assignment is saved to storage straight away, writing the first 78 setting
                // bytes.
                instance.saveRecord("S",instance.settings,78);
                break;
              case 0x90000000:
                result=5;
                break;
              case 0xa0000000:{
                int ln;
                // Finds the row whose id matches bits 20-27; if none matches, ln ends at curX.
                for(ln=0;ln<curX&&lineIds[ln]!=(conds[q]&0xff00000)>>20;ln++);
                wrapLine(ln,val<<12);
                // Setting the low 16 dirty bits makes the next overlay paint redraw everything.
                zOffset|=0xffff;
                break;
              }
              case 0xb0000000:
                actionArg=val;
                break;
              case 0xc0000000:
                instance.queuePlay(scr);
                break;
              case 0xd0000000:
                instance.cancelPending();
                break;
              case 0xe0000000:
                instance.triggerEffect(333);
                break;
              case 0xf0000000:
                changeScreen(0,2);
                break;
              case 0x40000000:
                return (byte) result;
              case 0x50000000:
                instance.settings[location]=instance.settings[scr];
                break;
              case 0x70000000:{
                // The high bit marks pendingTarget as set even when the location is 0.
                int target=location|0x80000000;
                result=1;
                pendingTarget=target;
                break;
              }
            }
        }
        return (byte) result;
      }
    return 6;
  }

  final void applyFlag(byte flag,int line){
    if(line==-1){
      // Line -1 applies the flag to every row currently laid out.
      for(int y=curX;y>0;){
        y--;
        setLineFlag(y,flag);
      }
    }
    else
      setLineFlag(line,flag);
  }
  final void setLineFlag(int line,int flag){
    // clear highlight
    if(flag==0){
      // Bit 7 of a line flag is the highlight; the redraw bits are set so it shows up.
      lineFlags[line]&=~0x80;
      zOffset|=0xffff;
    }
    else
      // set highlight
      if(flag==1){
        lineFlags[line]|=0x80;
        zOffset|=0xffff;
      }
  }
  final void paintLines(Graphics graphics){
    graphics.setColor(16777215);
    for(int y=0;y<curX;y++){

      // In scrolling modes only rows inside the visible window are drawn, after shifting by menuX
      // whole rows.
      if((screenMode==1||
          screenMode==13||screenMode==3)&&
         lineY[y]+menuX*20<(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20*20+
         (0+(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-
             (320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20*20)/2+20)-1&&
         lineY[y]+menuX*20>=0+(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-
             (320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20*20)/2+20-1){
        instance.drawText(graphics,lineTexts[y],lineX[y],lineY[y]+menuX*20-20,-1,0,7,instance.getFrameData(instance.buttonH,0));
      }
      if(screenMode==0||
         screenMode==2||
         screenMode==5||
         screenMode==8||
         screenMode==9||
         screenMode==12||
         screenMode==11
         )
      {
        if((lineFlags[y]&0x80)!=0){
          graphics.setClip(0,0,240,320);
          graphics.setColor(1061194);
          // Two stripes, one pixel apart in size and colour, give the selection bar a border.
          fillStripe(graphics,2,menuX+lineY[y]+0,
                     240-4,20,2);
          graphics.setColor(10498378);
          fillStripe(graphics,2,menuX+lineY[y]+0,
                     240-4-1,20-1,2);
        }
        instance.drawText(graphics,lineTexts[y],lineX[y],lineY[y]+menuX,-1,0,7,instance.getFrameData(instance.buttonH,0));
      }
    }
    if(screenMode==4){
      int which=instance.settings[86]==1?1:0;
      byte selectedItem=which==1?
                       instance.settings[63]:
                       instance.settings[80];
      drawCentered(graphics,instance.getString(180+selectedItem*3),160-(instance.getFrameHeight(
                 (scrollX>>16)+3)>>1)-40-12+(20));
      int titleId;
      if(which!=0)
        titleId=instance.settings[68]==1?168:138;
      else
        titleId=171;
      drawCentered(graphics,instance.getString(titleId),160-(instance.getFrameHeight((scrollX>>16)+3)>>1)-40-12);

      // Four settings bytes starting at 5 + item*4 form a little-endian time stored in tenths of a
      // second.
      drawClock(graphics,(instance.settings[5+(selectedItem<<2)+0]&0xff)
                 +((instance.settings[5+(selectedItem<<2)+1]&0xff)<<0x8)+
                 ((instance.settings[5+(selectedItem<<2)+2]&0xff)<<0x10)+
                 ((instance.settings[5+(selectedItem<<2)+3]&0xff)<<0x18),
                 160-(instance.getFrameHeight((scrollX>>16)+3)>>1)+instance.getFrameHeight((scrollX>>16)+3)+12);
      instance.drawFrame(graphics,120-(instance.getFrameWidth((scrollX>>16)+3)>>1),160-(instance.getFrameHeight((scrollX>>16)+3)>>1),
                       (scrollX>>16)+3+selectedItem,0,instance.getFrameData(instance.altFontIndex,0));

      if(which==0){
        instance.drawFrame(graphics,
                         120-(instance.getFrameWidth((scrollX>>16)+3)>>1)-6-instance.getFrameWidth((instance.buttonW>>16)+0+2),
                         (instance.getFrameHeight((scrollX>>16)+3)>>1)-(instance.getFrameHeight(
                         (instance.buttonW>>16)+0+2)>>1)+(160-(instance.getFrameHeight((scrollX>>16)+3)>>1)),
                         (instance.buttonW>>16)+0+2,0,instance.getFrameData(instance.buttonH,1));
        instance.drawFrame(graphics,
                         120-(instance.getFrameWidth((scrollX>>16)+3)>>1)+instance.getFrameWidth(
                         (scrollX>>16)+3)+6,(instance.getFrameHeight((scrollX>>16)+3)>>1)
                         -(instance.getFrameHeight((instance.buttonW>>16)+0+3)>>1)+(160-
                         (instance.getFrameHeight((scrollX>>16)+3)>>1)),(instance.buttonW>>16)+0+3,0,
                         instance.getFrameData(instance.buttonH,1));
      }
    }
    if(screenMode==6){
      int[]ptrs={(scrollX>>16)+0+0,(scrollX>>16)+0+1,(scrollX>>16)+0+2};
      int add=instance.getFrameHeight(ptrs[0])+8;
      // yOffset is the text column width; icons and text are centred as a block together.
      int x=120-(yOffset+8+instance.getFrameWidth(ptrs[0])>>1);
      int frameY;
      int y=frameY=(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0>>1)
                   -(instance.getFrameHeight((scrollX>>16)+0+0)*3+16>>1)+0-10;
      for(int i=0;i<3;frameY+=add,i++)
        instance.drawFrame(graphics,x,frameY,ptrs[i],0,instance.getFrameData(instance.altFontIndex,1));

      add-=20;
      x+=instance.getFrameWidth(ptrs[0])+8;
      for(int i=0;i<curX;i++){
        // The last row is centred below the icon columns instead of sitting beside them.
        if(i==curX-1)
          x=240-instance.getTextWidth(lineTexts[i],-1,0,7)>>1;
        if((lineFlags[i]&0x80)!=0){
          graphics.setClip(0,0,240,320);
          graphics.setColor(10498378);
          if(i==curX-1)
            fillStripe(graphics,2,y+0,
                       240-4,20-1,2);
          else
            fillStripe(graphics,x-2,y+0,
                       yOffset+4,20-1,2);
        }
        instance.drawText(graphics,lineTexts[i],x,y,-1,0,7,instance.getFrameData(instance.buttonH,0));
        // Rows come in pairs beside each icon: 20 pixels down to the second row of a pair, then
        // the rest of the icon step to the next pair.
        y+=(i&1)==0?20:add;
      }
    }
  }
  final void drawCentered(Graphics graphics,String text,int y){
    instance.drawText(graphics,text,240-instance.getTextWidth(text,-1,0,7)>>1,y,-1,0,7,
                    instance.getFrameData(instance.buttonH,0));
  }

  final void drawClock(Graphics graphics,int time,int y){
    // time counts tenths of a second, so 12345 gives 20 minutes, 34 seconds and tenth 5, shown as
    // "20'34,5" after the string 0xb1 prefix.
    int hour=time/600;
    int min=(time/10)%60;
    int sec=time%10;
    String s;
    if(time>0){
      String strH=instance.getString(0xb1);
      strH+=(hour<10?"0":"")+Integer.toString(hour);
      String strM=(min<10?"0":"")+Integer.toString(min);
      String strS=Integer.toString(sec);
      s=strH+"'"+strM+","+strS;
    }
    else
      s=instance.getString(0xb1)+"--:--";
    instance.drawText(graphics,s,240-instance.getTextWidth(s,-1,0,7)>>1,y,-1,0,7,instance.getFrameData(
          instance.buttonH,0));
  }
  final void paintOverlay(Graphics graphics){
    if(instance.needsRedraw){
      // A forced redraw sets every dirty bit in zOffset: bit 0 is the background, bit 2 the lines
      // and bit 1 the arrows and soft keys.
      zOffset=-1;
      active2=true;
    }
    if(!active2)
      return;
    if(active3){
      if(instance.needsRedraw)
        zOffset=0xffff;
      graphics.setClip(0,0,240,320);
      if((zOffset&1)==1){
        zOffset&=~1;
        if(screenMode==7)
          graphics.drawImage(background,0,0,0);
        else
          graphics.drawImage(background,0,0,0);
      }
      if((zOffset&4)==4){
        zOffset&=~4;
        paintLines(graphics);
      }
      if((zOffset&2)==2){
        zOffset&=~2;

        //scroll arrows
        if(screenMode==1||
           screenMode==13||
           screenMode==3){
          if(menuX<0){
            graphics.setClip(0,0,240,
                             320);
            instance.drawFrame(graphics,240/2+1,
                             320-(instance.getFrameHeight(
                (instance.buttonW>>16)+0+0)+1),
                             (instance.buttonW>>16)+0+1,0,instance.getFrameData(instance.buttonH,1));
          }
          // The down arrow shows while rows remain below the window, where curY is the total row
          // count.
          if(menuX>-(curY-(320-instance.getFrameHeight((instance.buttonW>>16)+0+4)-0-0-0)/20)){
            graphics.setClip(0,0,240,
                             320);
            instance.drawFrame(graphics,240/2-
                             instance.getFrameWidth(
                             (instance.buttonW>>16)+0+0)-1,320-(instance.getFrameHeight(
                             (instance.buttonW>>16)+0+0)+1),
                             (instance.buttonW>>16)+0+0,0,instance.getFrameData(instance.buttonH,1));
          }
        }
        if(screenMode!=2&&screenMode!=8&&screenMode!=7){
          graphics.setClip(0,0,240,320);
          instance.drawFrame(graphics,0,320-instance.getFrameHeight(
                           (instance.buttonW>>16)+0+4),
                           (instance.buttonW>>16)+0+6,0,instance.getFrameData(instance.buttonH,1));
          int y=(instance.buttonW>>16)+0+4;
          instance.drawFrame(graphics,240-instance.getFrameWidth((instance.buttonW>>16)+0+4),320-instance.getFrameHeight(
             (instance.buttonW>>16)+0+4),y,0,instance.getFrameData(instance.buttonH,1));
        }
      }
    }
    if(!active3&&active2&&!needsInit){
      graphics.setClip(0,0,240,320);
      instance.drawFrame(graphics,0,320-instance.getFrameHeight(
                       (instance.buttonW>>16)+0+4),
                       (instance.buttonW>>16)+0+6,0,instance.getFrameData(instance.buttonH,1));
      instance.drawFrame(graphics,240-instance.getFrameWidth(
       (instance.buttonW>>16)+0+4),320-instance.getFrameHeight(
       (instance.buttonW>>16)+0+4),
       (instance.buttonW>>16)+0+6,0,instance.getFrameData(instance.buttonH,1));
    }
  }
  final void fillStripe(Graphics graphics,int x,int y,int x2,int y2,int i){
//horizontal stripe
    x--;
    x2+=2;
    // Each pass draws a rectangle 2 pixels wider and 2 pixels shorter, one pixel further left and
    // lower, which rounds the stripe's corners over i steps.
    int xT=x+i,xE=x2-(i<<1);
    for(int o=0;o<i;o++){

      graphics.fillRect(xT,y,xE,y2);
      y2-=2;
      xE+=2;
      xT--;
      y++;
    }
  }
}
