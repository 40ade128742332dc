#!/usr/bin/env python3
"""Stand-in for the car-audio DSP (2 inputs, 6 outputs) that Miumax drives over a USB serial port.

We have no such device, so this plays it over a pseudo-terminal: it links the terminal to a port
path (default /dev/ttyUSB0, which needs root) and answers the frames that the program sends, in
application mode (the car protocol) or, with --boot, in boot-load mode (the firmware upgrade).
Standard library only. It prints one line for every frame it receives and sends, and runs until
it is stopped.
"""
import argparse
import os
import pty
import signal
import struct
import sys
import tempfile
import tty

HERE = os.path.dirname(os.path.abspath(__file__))
RESET_FILE = os.path.join(HERE, '..', 'src', 'main', 'resources', 'reset.miumax')
DEVICE_NAME = b'DSP1701.100.00.01'
BOOT_INFO = [0x00, 0x02, 0x00, 0x00, 0x00, 0x00]

# Settings memory, in the order of EditorController.updateData/getValues.
INPUT_BASE, OUTPUT_BASE, OUTPUT_SIZE = 5, 15, 83
CHUNK = 200

# Car protocol codes (CarProtocol's enums).
READ, WRITE, RETURN_DATA, CONFIRM = 0x1a, 0x1c, 0xe0, 0xe1
DEVICE_INFO, DEVICE_UPGRADE, VOLUME, ENABLE, PHASE, GAIN, FILTER, DELAY, EQ, BACKUP = \
    0x00, 0x01, 0x10, 0x12, 0x13, 0x14, 0x15, 0x17, 0x18, 0x22

# Boot-load protocol codes (BootLoadProtocol.Function).
B_INFO, B_READ_FLASH, B_CLEAN_FLASH, B_WRITE_FLASH, B_READ_EEPROM, B_WRITE_EEPROM, B_REBOOT, B_CONFIRM = \
    0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x09, 0xee


def frame(function, address, params):
    body = [0x55, 2 + len(address) + len(params), function] + list(address) + list(params)
    return bytes(body + [sum(body) & 0xff])


def hexline(data):
    return ' '.join('%02x' % b for b in data)


def read_settings(path):
    with open(path) as f:
        return bytearray(int(v, 16) for v in f.read().split())


def write_settings(path, memory):
    # The text format that the program's Save writes: two hex digits and a space per value.
    with open(path, 'w') as f:
        for i in range(0, len(memory), 33):
            f.write(''.join('%02x ' % b for b in memory[i:i + 33]) + '\n')


class Device:
    def __init__(self, eeprom_path, boot):
        self.eeprom_path = eeprom_path
        self.boot = boot
        self.memory = read_settings(eeprom_path if os.path.exists(eeprom_path) else RESET_FILE)
        self.cursor = 0
        self.flash = bytearray(b'\xff' * 0x10000)
        self.boot_eeprom = bytearray(b'\xff' * 1024)
        self.flash_pages = 0
        self.eeprom_bytes = 0

    def output(self, channel, offset):
        return OUTPUT_BASE + channel * OUTPUT_SIZE + offset

    # ---- application mode ----
    def car(self, function, address, option, p):
        if function == READ:
            if option == DEVICE_INFO:
                return frame(RETURN_DATA, address, [p[0]] + list(DEVICE_NAME))
            if option == BACKUP and p[0] == 0x01:
                self.cursor = 0
                return frame(RETURN_DATA, address, [0x01] + list(struct.pack('<I', len(self.memory))))
            if option == BACKUP and p[0] == 0x02:
                chunk = self.memory[self.cursor:self.cursor + CHUNK]
                self.cursor += len(chunk)
                return frame(RETURN_DATA, address, [0x02] + list(chunk))
            return None
        if function != WRITE:
            return None
        self.store(option, p)
        return frame(CONFIRM, address, [0x00])

    def store(self, option, p):
        m = self.memory
        if option == DEVICE_UPGRADE:  # UpgradeService.intoBoot: restart in boot-load mode
            self.boot = True
        elif option == VOLUME:
            m[0:4] = bytes(p[0:4])
        elif option == ENABLE:
            mode, ch, value = p[0], p[1], p[2]
            place = {0: INPUT_BASE + ch * 5 + 4, 1: 4, 2: self.output(ch, 81)}.get(mode)
            if place is not None:
                m[place] = value
        elif option == PHASE:
            m[self.output(p[1], 80)] = p[2]
        elif option == GAIN:
            mode, ch = p[0], p[1]
            place = {0: INPUT_BASE + ch * 5, 1: self.output(ch, 0)}.get(mode)
            if place is not None:
                m[place:place + 4] = bytes(p[2:6])
        elif option == DELAY:
            place = self.output(p[0], 76)
            m[place:place + 4] = bytes(p[1:5])
        elif option == FILTER:
            ch, function, filter_id = p[0], p[1], p[2]
            base = self.output(ch, 64 if filter_id == 0 else 70)
            if function == 0x00:    # BW: the slope arrives as order - 1 and is kept as the order
                m[base + 4] = p[3] + 1
            elif function == 0x02:  # F0
                m[base:base + 2] = bytes(p[3:5])
            elif function == 0x03:  # TYPE
                m[base + 3] = p[3]
        elif option == EQ:
            ch, function = p[0], p[1]
            if function == 0x0a:    # BYPASS: the EQ enable of the channel
                m[self.output(ch, 82)] = p[2]
                return
            base = self.output(ch, 4 + 6 * p[2])
            if function == 0x00:    # Q
                m[base + 4] = p[3]
            elif function == 0x01:  # BOOST
                m[base + 2] = p[3]
            elif function == 0x02:  # F0
                m[base:base + 2] = bytes(p[3:5])
            elif function == 0x08:  # ENABLE
                m[base + 5] = p[3]
        elif option == BACKUP and p[0] == 0x02:  # RAM_TO_EEPROM
            write_settings(self.eeprom_path, m)
            print('settings programmed to', self.eeprom_path, flush=True)

    # ---- boot-load mode ----
    def bootload(self, function, data):
        if function not in (B_INFO, B_READ_FLASH, B_CLEAN_FLASH, B_WRITE_FLASH, B_READ_EEPROM, B_WRITE_EEPROM,
                            B_REBOOT):
            return None
        address_bytes, p = data[3:7], data[7:-1]
        address = int.from_bytes(address_bytes, 'big')
        confirm = frame(B_CONFIRM, [], [0x01])
        if function == B_INFO:
            return frame(B_INFO, address_bytes, BOOT_INFO[:p[0]])
        if function == B_CLEAN_FLASH:
            self.flash[address:] = b'\xff' * (len(self.flash) - address)
            return confirm
        if function == B_WRITE_FLASH:
            self.flash[address:address + len(p)] = bytes(p)
            self.flash_pages += 1
            return confirm
        if function == B_WRITE_EEPROM:
            self.boot_eeprom[address:address + len(p)] = bytes(p)
            self.eeprom_bytes += len(p)
            return confirm
        if function == B_READ_FLASH:
            return frame(B_READ_FLASH, address_bytes, self.flash[address:address + p[0]])
        if function == B_READ_EEPROM:
            return frame(B_READ_EEPROM, address_bytes, self.boot_eeprom[address:address + p[0]])
        print('upgrade given %d flash pages and %d EEPROM bytes; rebooting into application mode'
              % (self.flash_pages, self.eeprom_bytes), flush=True)
        self.boot = False
        return confirm

    def answer(self, data):
        if self.boot:
            return self.bootload(data[2], data)
        return self.car(data[2], data[3:7], data[6], data[7:-1])


def frames(buffer):
    """Takes every complete frame that verifies off the front of the buffer."""
    while buffer:
        if buffer[0] != 0x55:
            del buffer[0]
            continue
        if len(buffer) < 2 or len(buffer) < buffer[1] + 2:
            return
        data = buffer[:buffer[1] + 2]
        if (sum(data[:-1]) & 0xff) != data[-1]:
            del buffer[0]
            continue
        del buffer[:len(data)]
        yield bytes(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', default='/dev/ttyUSB0', help='path linked to the pseudo-terminal')
    parser.add_argument('--eeprom', default=os.path.join(tempfile.gettempdir(), 'miumax-dsp-eeprom.miumax'),
                        help='file that holds the programmed settings')
    parser.add_argument('--boot', action='store_true', help='start in boot-load (firmware upgrade) mode')
    args = parser.parse_args()

    device = Device(args.eeprom, args.boot)
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.port):
        os.unlink(args.port)
    os.symlink(os.ttyname(slave), args.port)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('DSP stand-in on %s (%s mode)' % (args.port, 'boot-load' if args.boot else 'application'), flush=True)
    buffer = bytearray()
    try:
        while True:
            buffer += os.read(master, 4096)
            for data in frames(buffer):
                print('RX', hexline(data), flush=True)
                reply = device.answer(data)
                if reply:
                    os.write(master, reply)
                    print('TX', hexline(reply), flush=True)
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(args.port):
            os.unlink(args.port)


if __name__ == '__main__':
    main()
